/*
 * Runs the TV home screen, which swaps a server list fragment and an about fragment in one
 * container and can open ServerActivity. onCreate runs its setup steps in a fixed order: it binds
 * the views first, then shows the first fragment, wires the buttons, shows any hot article dialog
 * and installs the back handler. currentFragmentName is the shared state: the intent extra and the
 * button clicks set it, and the back handler reads it. Network and VPN checks decide whether each
 * navigation goes ahead. onPause finishes the activity, so leaving the screen always ends this
 * instance.
 */
package com.norroro.android.tv

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.norroro.android.MyLogger
import com.norroro.android.R

class MainActivity : BaseActivity() {

    private lateinit var btnServer: Button
    private lateinit var btnServers: Button
    private lateinit var btnAbout: Button
    /**
     * Records which fragment is shown. The back handler compares it with FRAGMENT_SERVERS to
     * choose between returning to the list and going to the home screen.
     */
    private var currentFragmentName = FRAGMENT_SERVERS

    private lateinit var serverListFragment: ServerListFragment
    private lateinit var aboutFragment: AboutFragment
    private lateinit var alertDialogHelper: AlertDialogHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        MyLogger.d(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        
        // Must come before setupFragments, which calls requestFocus on buttons bound here;
        // reversing them would throw on an uninitialized lateinit.
        initializeComponents()
        setupFragments()
        setupNavigationButtons()
        checkAndShowHotArticle()
        setupBackPressHandler()
    }

    private fun initializeComponents() {
        alertDialogHelper = AlertDialogHelper(this)
        btnServer = findViewById(R.id.btn_server)
        btnServers = findViewById(R.id.btn_servers)
        btnAbout = findViewById(R.id.btn_about)
        
        val appInfoText = findViewById<TextView>(R.id.tv_app_info)
        appInfoText.text = getString(R.string.app_version_format, myApplication.appVersionName)
    }

    private fun setupFragments() {
        serverListFragment = ServerListFragment()
        aboutFragment = AboutFragment()
        
        // A missing extra defaults to the server list. Any value other than FRAGMENT_ABOUT, such
        // as FRAGMENT_NEWS, also shows the server list, but that value is still stored in
        // currentFragmentName.
        currentFragmentName = intent.getStringExtra(FRAGMENT_NAME) ?: FRAGMENT_SERVERS
        if (currentFragmentName == FRAGMENT_ABOUT) {
            replaceFragment(aboutFragment)
            btnAbout.requestFocus()
        } else {
            replaceFragment(serverListFragment)
            btnServers.requestFocus()
        }
    }

    private fun setupNavigationButtons() {
        btnServer.setOnClickListener {
            handleServerButtonClick()
        }
        
        btnServers.setOnClickListener {
            handleServersButtonClick()
        }
        
        btnAbout.setOnClickListener {
            handleAboutButtonClick()
        }
    }

    private fun handleServerButtonClick() {
        // This button checks only the network, not VPN state, and starts ServerActivity with no
        // server extra.
        if (!myApplication.checkNetworkAvailable()) {
            alertDialogHelper.showMessageDialogWithStringId(R.string.error_no_internet)
            return
        }
        val serverActivityIntent = Intent(this, ServerActivity::class.java)
        startActivity(serverActivityIntent)
    }

    private fun handleServersButtonClick() {
        if (!myApplication.checkNetworkAvailable()) {
            alertDialogHelper.showMessageDialogWithStringId(R.string.error_no_internet)
            return
        }

        // Replacing the list is refused while the VPN is working, and a dialog explains why.
        if (myApplication.myVpnManager.isVpnWorking()) {
            alertDialogHelper.showMessageDialogWithStringId(R.string.msg_can_not_change_server_when_vpn_is_on)
            return
        }

        currentFragmentName = FRAGMENT_SERVERS
        replaceFragment(serverListFragment)
    }

    private fun handleAboutButtonClick() {
        if (!myApplication.checkNetworkAvailable()) {
            alertDialogHelper.showMessageDialogWithStringId(R.string.error_no_internet)
            return
        }

        // While the VPN is connecting, the click does nothing and shows no dialog.
        if (!myApplication.myVpnManager.isVpnConnecting()) {
            currentFragmentName = FRAGMENT_ABOUT
            replaceFragment(aboutFragment)
        }
    }

    private fun checkAndShowHotArticle() {
        if (myApplication.hasHotArticleToOpen()) {
            // The !! throws if hotArticle is null at a moment when hasHotArticleToOpen reports
            // true. The article is marked opened right after its dialog is shown.
            alertDialogHelper.showArticleHtmlContentDialog(myApplication.hotArticle!!.htmlContent)
            myApplication.markHotArticleOpened()
        }
    }

    private fun setupBackPressHandler() {
        // This enabled callback replaces the default back behaviour. Example: on the about screen
        // with the VPN off, back returns to the list. On the list, or whenever the VPN is working,
        // back launches the home screen, which pauses and so finishes this activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (currentFragmentName != FRAGMENT_SERVERS && !myApplication.myVpnManager.isVpnWorking()) {
                    currentFragmentName = FRAGMENT_SERVERS
                    replaceFragment(serverListFragment)
                    btnServers.requestFocus()
                } else {
                    val startMain = Intent(Intent.ACTION_MAIN)
                    startMain.addCategory(Intent.CATEGORY_HOME)
                    startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(startMain)
                }
            }
        })
    }

    private fun replaceFragment(fragment: Fragment) {
        val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.frame_container, fragment)
        // commitNow applies the change at once and cannot be combined with addToBackStack, so back
        // navigation is handled by hand in the callback above.
        transaction.commitNow()
    }

    override fun onPause() {
        MyLogger.d(TAG, "onPause")
        super.onPause()
        // Starting ServerActivity or going home pauses this screen and destroys it, so
        // currentFragmentName is not kept for a later return.
        finish()
    }

    /**
     * Any name other than FRAGMENT_ABOUT moves focus to the servers button.
     */
    fun changeFocus(fragmentName: String) {
        if (fragmentName == FRAGMENT_ABOUT) {
            btnAbout.requestFocus()
        } else {
            btnServers.requestFocus()
        }
    }

    companion object {
        private const val TAG = "MainActivity"

        const val FRAGMENT_NAME = "fragment_name"
        const val FRAGMENT_SERVERS = "fragment_servers"
        const val FRAGMENT_NEWS = "fragment_news"
        const val FRAGMENT_ABOUT = "fragment_about"
    }
}
