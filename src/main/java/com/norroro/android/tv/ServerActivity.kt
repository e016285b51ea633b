/*
 * Shows one VPN server on a TV screen and lets the user connect to or disconnect from it, keeping
 * buttons, labels and a live traffic panel in step with the VPN state. The server comes from an
 * intent extra, or else from the stored selection. A click checks the VPN state, gets system VPN
 * consent if needed, then asks the application object to start or stop the tunnel. State changes
 * come back as local broadcasts, which update the labels and block touches while a change is in
 * progress. While connected, a coroutine refreshes elapsed time and traffic once a second. The
 * shared IO scope is cancelled, and the receiver unregistered, when the activity is destroyed.
 */
package com.norroro.android.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.norroro.android.MyLogger
import com.norroro.android.MyNotification
import com.norroro.android.R
import com.norroro.android.model.Server
import com.norroro.android.utils.NetworkUtils
import com.norroro.android.vpn.MyVpnNotification
import com.norroro.android.vpn.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ServerActivity : BaseActivity() {
    // Constants
    companion object {
        private const val TAG = "ServerActivity"
        /**
         * Delay in milliseconds between traffic panel refreshes, so the panel updates once a
         * second.
         */
        private const val VPN_TRAFFIC_UPDATE_INTERVAL = 1000L
        const val FRAGMENT_SERVERS = "fragment_servers"
        const val FRAGMENT_ABOUT = "fragment_about"
        const val FRAGMENT_NEWS = "fragment_news"
        /**
         * Intent extra key whose value is one of the FRAGMENT_* names; navigateToMainActivity
         * writes it and setupFragments reads it.
         */
        const val FRAGMENT_NAME = "fragment_name"
        /**
         * Intent extra key for the serializable Server that setupServerData reads.
         */
        const val MY_SERVER = "my_server"
    }

    // Views
    private lateinit var alertDialogHelper: AlertDialogHelper
    private lateinit var progressBar: ProgressBar
    private lateinit var connectionButton: Button
    private lateinit var btnServers: Button
    private lateinit var btnAbout: Button
    private lateinit var btnServer: Button
    private lateinit var serverImage: ImageView
    private lateinit var serverName: TextView
    private lateinit var serverStatus: TextView
    private lateinit var layoutConnectionInfo: LinearLayout
    private lateinit var tvConnectionElapsedTime: TextView
    private lateinit var tvConnectionTraffic: TextView
    // Fragments
    private lateinit var serverListFragment: ServerListFragment
    private lateinit var aboutFragment: AboutFragment

    // Data
    private var myServer: Server? = null
    /**
     * Kept so that a repeated CONNECTED broadcast cancels the running refresh loop before starting
     * another, leaving at most one.
     */
    private var vpnTrafficDataUpdateJob: Job? = null
    /**
     * The back press handler reads this to decide between going back to the server list and
     * sending the user to the home screen.
     */
    private var currentFragmentName: String = FRAGMENT_SERVERS
    /**
     * Runs on the IO dispatcher, so any view update launched in it must switch to
     * Dispatchers.Main; it is cancelled in cleanup.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    // VPN activity result launcher
    private val prepareAndroidVpnService = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // Runs only when the user accepted the system VPN consent dialog; a cancelled result
            // leaves the VPN untouched.
            myApplication.startVpnConnection()
        }
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                // A matched action implies the intent was non-null, so this !! cannot throw.
                MyNotification.API_RESPONSE_ERROR ->
                    handleApiResponseError(intent!!)

                MyNotification.NETWORK_IS_NOT_AVAILABLE ->
                    alertDialogHelper.showMessageDialogWithStringId(R.string.error_no_internet)

                MyNotification.HAS_NEW_ARTICLE ->
                    handleNewArticle()

                // The UI is rebuilt from the manager's current state, not from anything carried in
                // the broadcast.
                MyVpnNotification.VPN_STATE_CHANGED ->
                    updateVpnStatus()
            }
        }
    }

    //Initialization
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server)
        // Must run first, because every later setup step uses the lateinit views it assigns.
        initializeComponents()
        setupNavigationButtons()
        setupServerData()
        setupConnectionButton()
        registerBroadcastReceiver()
        setupFragments()
        setupBackPressHandler()
    }

    override fun onResume() {
        super.onResume()
        // Runs every time the activity returns to the foreground, not only on first launch.
        performNetworkAndConnectionChecks()
    }

    override fun onDestroy() {
        super.onDestroy()
        cleanup()
    }

    private fun initializeComponents() {
        alertDialogHelper = AlertDialogHelper(this)
        progressBar = findViewById(R.id.progress_bar)
        connectionButton = findViewById(R.id.btn_connect)
        serverImage = findViewById(R.id.server_image)
        serverName = findViewById(R.id.server_name)
        serverStatus = findViewById(R.id.server_status)
        layoutConnectionInfo = findViewById(R.id.connection_Info)
        tvConnectionElapsedTime = findViewById(R.id.tv_connection_elapsed_time)
        tvConnectionTraffic = findViewById(R.id.tv_connection_traffic)
        // The connection info panel stays hidden until updateVpnStatus starts the refresh loop on
        // CONNECTED.
        layoutConnectionInfo.visibility = View.GONE

        // Navigation buttons
        btnServer = findViewById<Button>(R.id.btn_server).apply { isEnabled = false }
        btnServers = findViewById(R.id.btn_servers)
        btnAbout = findViewById(R.id.btn_about)

        // Show app version
        findViewById<TextView>(R.id.tv_app_info).text =
            getString(R.string.app_version_format, myApplication.appVersionName)
    }

    private fun setupNavigationButtons() {
        btnServers.setOnClickListener { handleServersButtonClick() }
        btnAbout.setOnClickListener { handleAboutButtonClick() }
    }

    private fun handleServersButtonClick() {
        when {
            // Checks run in order, so an offline user sees the no-internet message even while the
            // VPN is on.
            !NetworkUtils.isNetworkAvailable(this) ->
                alertDialogHelper.showMessageDialogWithStringId(R.string.error_no_internet)

            // Changing the server is allowed only when fully disconnected; connecting, connected
            // and disconnecting all show the refusal message.
            !myApplication.myVpnManager.isVpnDisconnected() ->
                alertDialogHelper.showMessageDialogWithStringId(R.string.msg_can_not_change_server_when_vpn_is_on)

            else -> navigateToMainActivity(FRAGMENT_SERVERS)
        }
    }

    private fun handleAboutButtonClick() {
        when {
            !NetworkUtils.isNetworkAvailable(this) ->
                alertDialogHelper.showMessageDialogWithStringId(R.string.error_no_internet)

            // While the VPN is connecting, the tap is ignored with no message; in every other
            // state it navigates.
            !myApplication.myVpnManager.isVpnConnecting() ->
                navigateToMainActivity(FRAGMENT_ABOUT)
        }
    }

    private fun navigateToMainActivity(fragmentName: String) {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(FRAGMENT_NAME, fragmentName)
        startActivity(intent)
        // Finishing means this screen is not left under MainActivity in the back stack.
        finish()
    }

    private fun setupServerData() {
        // Get server from intent
        intent?.let {
            // API 33 and later use the typed overload; older versions use the untyped call with a
            // safe cast, so an extra of the wrong type yields null.
            myServer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializableExtra(MY_SERVER, Server::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializableExtra(MY_SERVER) as? Server
            }
            // Writing the intent's server into the stored selection means the fallback below
            // returns the same server on later launches without the extra.
            myServer?.let { server ->
                myData.selectServer(server.uid)
            }
        }

        // Fallback to selected server
        if (myServer == null) {
            // Used when the extra is absent or of the wrong type; if this is also null, the image
            // and name keep their layout defaults.
            myServer = myData.getSelectedServer()
        }

        // Update UI with server data
        myServer?.let { server ->
            serverImage.setImageResource(server.imageId)
            serverName.text = server.name
        }
    }

    private fun setupConnectionButton() {
        // Gives the connect button initial focus for D-pad navigation.
        connectionButton.requestFocus()
        connectionButton.setOnClickListener { handleConnectionButtonClick() }
    }

    private fun handleConnectionButtonClick() {
        // Clicks during CONNECTING or DISCONNECTING do nothing; the window is also untouchable in
        // those states.
        when (myApplication.myVpnManager.myVpnState) {
            VpnState.DISCONNECTED -> prepareVpnService()
            VpnState.CONNECTED -> myApplication.stopVpnConnection()
            else -> return
        }
    }

    private fun prepareVpnService() {
        // VpnService.prepare returns null when consent was already granted; otherwise it returns
        // the consent intent, whose result is handled by prepareAndroidVpnService.
        when (val vpnIntent = VpnService.prepare(this)) {
            null -> myApplication.startVpnConnection()
            else -> prepareAndroidVpnService.launch(vpnIntent)
        }
    }

    private fun registerBroadcastReceiver() {
        val filter = IntentFilter().apply {
            addAction(MyNotification.API_RESPONSE_ERROR)
            addAction(MyNotification.NETWORK_IS_NOT_AVAILABLE)
            addAction(MyVpnNotification.VPN_STATE_CHANGED)
            addAction(MyNotification.USER_CHECKED)
            addAction(MyNotification.HAS_NEW_ARTICLE)
        }

        // Registered as not exported, so broadcasts sent by other apps are not delivered to this
        // receiver.
        ContextCompat.registerReceiver(
            this,
            broadcastReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    private fun setupFragments() {
        serverListFragment = ServerListFragment()
        aboutFragment = AboutFragment()

        // A missing extra, or any value other than FRAGMENT_ABOUT, falls into the else branch and
        // shows the server list.
        currentFragmentName = intent.getStringExtra(FRAGMENT_NAME) ?: FRAGMENT_SERVERS
        when (currentFragmentName) {
            FRAGMENT_ABOUT -> {
                replaceFragment(aboutFragment)
                btnAbout.requestFocus()
            }

            else -> {
                replaceFragment(serverListFragment)
                btnServers.requestFocus()
            }
        }
    }

    private fun setupBackPressHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when {
                    // Back leaves a non-server fragment for the server list only when the VPN is
                    // not working; otherwise it opens the home screen without finishing this
                    // activity.
                    currentFragmentName != FRAGMENT_SERVERS && !myApplication.myVpnManager.isVpnWorking() -> {
                        currentFragmentName = FRAGMENT_SERVERS
                        replaceFragment(serverListFragment)
                        btnServers.requestFocus()
                    }
                    else -> {
                        val startMain = Intent(Intent.ACTION_MAIN)
                        startMain.addCategory(Intent.CATEGORY_HOME)
                        startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(startMain)
                    }
                }
            }
        })
    }

    private fun performNetworkAndConnectionChecks() {
        // Returns early, so none of the checks below run while offline.
        if (!myApplication.checkNetworkAvailable()) {
            MyLogger.d(TAG, "Network is not available")
            alertDialogHelper.showMessageDialogWithStringId(R.string.error_no_internet)
            return
        }

        // These application checks run in this order on each resume, after network availability is
        // confirmed.
        myApplication.clearUselessConnectionSessionFromApi()
        myApplication.checkGlobalInternetAvailableIfVpnConnected()
        myApplication.checkUserExpiration()
        myApplication.checkHotArticle()
        myApplication.checkVpnConnection()
    }

    private fun cleanup() {
        // Pairs with the registration made in onCreate.
        unregisterReceiver(broadcastReceiver)
        vpnTrafficDataUpdateJob?.cancel()
        // Cancelling the scope also stops any error dialog coroutines still pending.
        scope.cancel()
    }

    private fun handleApiResponseError(intent: Intent) {
        // If this extra is missing, the !! below throws inside the coroutine, and the catch block
        // logs it.
        val errorMessageName = intent.getStringExtra(MyNotification.API_RESPONSE_ERROR_EXTRA_MSG_NAME)
        scope.launch {
            try {
                alertDialogHelper.suspendShowMessageDialogWithStringId(
                    getStringId(errorMessageName!!)
                )
            } catch (e: Exception) {
                MyLogger.e(TAG, "Error handling API response: ${e.message}")
            } finally {
                delay(1000L)
            }
        }
    }

    private fun handleNewArticle() {
        MyLogger.d(TAG, "New article received")
        // The article dialog opens only when the application reports one to open, and is marked
        // opened right after it is shown.
        if (myApplication.hasHotArticleToOpen()) {
            alertDialogHelper.showArticleHtmlContentDialog(
                myApplication.hotArticle!!.htmlContent
            )
            myApplication.markHotArticleOpened()
        }
    }

    private fun updateVpnStatus() {
        when (myApplication.myVpnManager.myVpnState) {
            VpnState.CONNECTED -> {
                serverStatus.setText(R.string.state_connected)
                connectionButton.setText(R.string.action_disconnect)
                progressBar.visibility = View.GONE
                enableActivity(true)
                // Called on every CONNECTED broadcast; startUpdatingVpnInfo cancels any earlier
                // loop first.
                startUpdatingVpnInfo()
            }

            VpnState.CONNECTING -> {
                connectionButton.setText(R.string.state_connecting)
                progressBar.visibility = View.VISIBLE
                layoutConnectionInfo.visibility = View.GONE
                // Blocks all touch input on the window until a CONNECTED or other settled state
                // re-enables it.
                enableActivity(false)
            }

            VpnState.DISCONNECTING -> {
                connectionButton.setText(R.string.state_disconnecting)
                progressBar.visibility = View.VISIBLE
                layoutConnectionInfo.visibility = View.GONE
                enableActivity(false)
            }

            else -> {
                // Covers DISCONNECTED and any other state; the refresh loop ends by itself because
                // isVpnConnected no longer holds.
                serverStatus.setText("")
                connectionButton.setText(R.string.action_connect)
                progressBar.visibility = View.GONE
                layoutConnectionInfo.visibility = View.GONE
                enableActivity(true)
            }
        }
    }

    private fun enableActivity(enabled: Boolean) {
        if (!enabled) {
            // The mask argument limits the change to FLAG_NOT_TOUCHABLE, leaving other window
            // flags as they are.
            window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().apply {
            commitNow()
        }
    }

    // VPN information updates
    private fun startUpdatingVpnInfo() {
        // Cancelling before relaunching keeps the activity to a single refresh loop.
        vpnTrafficDataUpdateJob?.cancel()
        vpnTrafficDataUpdateJob = scope.launch(Dispatchers.IO) {
            try {
                withContext(Dispatchers.Main) { layoutConnectionInfo.visibility = View.VISIBLE }
                // The condition is re-checked once per interval; the loop ends when the VPN leaves
                // the connected state or the activity is finishing or destroyed.
                while (myApplication.myVpnManager.isVpnConnected()
                    && !isFinishing
                    && !isDestroyed
                ) {
                    MyLogger.d(TAG, "Updating VPN info...")
                    val trafficDataStr = myApplication.myVpnManager.getTrafficDataString()
                    // Labels and traffic are read on the IO thread; only the assignments to the
                    // TextViews switch to the main thread.
                    val elapsedTimeLabel = getString(R.string.elapsed_time)
                    val trafficLabel = getString(R.string.traffic)

                    withContext(Dispatchers.Main) {
                        // Each format string combines a label read above with a current value,
                        // such as the elapsed time string from the manager.
                        tvConnectionElapsedTime.text = getString(
                            R.string.connection_elapsed_time_format,
                            elapsedTimeLabel,
                            myApplication.myVpnManager.getElapsedTimeString()
                        )
                        tvConnectionTraffic.text = getString(
                            R.string.connection_traffic_format,
                            trafficLabel,
                            trafficDataStr
                        )
                    }

                    delay(VPN_TRAFFIC_UPDATE_INTERVAL)
                }
            } catch (e: Exception) {
                MyLogger.e(TAG, "Error updating VPN info: ${e.message}")
                withContext(Dispatchers.Main) { layoutConnectionInfo.visibility = View.GONE }
            }
        }
    }
}
