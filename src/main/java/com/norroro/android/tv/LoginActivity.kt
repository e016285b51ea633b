/*
 * Collects a username and password on a login screen and submits them through the app's API once
 * both are non-blank. Text watchers copy each field into a property and mark the button selected
 * when both have content. A click either starts the login or focuses the first empty field with a
 * hint dialog. While a request runs, the inputs are disabled and a progress bar is shown. Success
 * opens SplashActivity and closes this screen, while failure shows a message and re-enables the
 * inputs after a one-second pause.
 */
package com.norroro.android.tv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import com.norroro.android.MyLogger
import com.norroro.android.R
import com.norroro.android.utils.NetworkUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity() {

    /**
     * Runs the failure handling off the main thread, and is cancelled in onDestroy so pending work
     * stops with the activity.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    private lateinit var usernameView: EditText
    private lateinit var passwordView: EditText
    /**
     * Copies of the field text kept current by the watchers, so the checks never read the views
     * directly.
     */
    private var username: String = ""
    private var password: String = ""
    private lateinit var buttonView: Button

    lateinit var alertDialogHelper: AlertDialogHelper
    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)
        alertDialogHelper = AlertDialogHelper(this)

        usernameView = findViewById(R.id.input_username)
        passwordView = findViewById(R.id.input_password)
        buttonView = findViewById(R.id.btn_login)
        progressBar = findViewById(R.id.progress_bar)


        // ====================================================================
        // Username
        usernameView.addTextChangedListener(InputWatcher {
            username = it
            // Selection is only a visual ready state, since clicks are still accepted and go to
            // checkInputs when not ready.
            buttonView.isSelected = isInputsReady()
        })

        // ====================================================================
        // Password
        passwordView.addTextChangedListener(InputWatcher {
            password = it
            buttonView.isSelected = isInputsReady()
        })


        buttonView.setOnClickListener {
            if (isInputsReady())
                doLogin()
            else
                checkInputs()
        }

    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private fun isInputsReady(): Boolean {
        // Whitespace-only text counts as empty, so "  " is not ready.
        return username.isNotBlank() && password.isNotBlank()
    }

    private fun checkInputs() {

        // The username is checked first, so with both fields blank only the username hint appears.
        if (username.isBlank()) {
            usernameView.requestFocus()
            alertDialogHelper.showMessageDialogWithStringId(R.string.hint_input_username)
            return
        }

        if (password.isBlank()) {
            passwordView.requestFocus()
            alertDialogHelper.showMessageDialogWithStringId(R.string.hint_input_password)
            return
        }

        buttonView.requestFocus()
    }


    private fun doLogin() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            alertDialogHelper.showMessageDialogWithStringId(R.string.error_no_internet)
            return
        }

        // The lock drops repeated clicks while a request is pending, and both callbacks clear it.
        if (apiCallingLock)
            return
        apiCallingLock = true
        progressBar.visibility = View.VISIBLE
        enableInputs(false)

        // Only the stored copy is lowercased, so "Alice" is sent as "alice" while the field still
        // shows "Alice".
        username = username.lowercase()

        myApplication.myApi.callApiLogin(
            username,
            password,
            {
                // Success
                apiCallingLock = false
                progressBar.visibility = View.GONE
                val intent = Intent(this, SplashActivity::class.java)
                startActivity(intent)
                finish()
            },
            {
                // Fail
                scope.launch {
                    try {
                        // If resolving the resource name or showing the dialog throws, the error
                        // is logged and the finally block still restores the screen.
                        val stringId = getStringId(it.stringName)
                        alertDialogHelper.suspendShowMessageDialogWithStringId(stringId)
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        MyLogger.e(TAG, "Error => ${ex.message}")
                    } finally {
                        // Keeps the inputs disabled for a second after the failure, then switches
                        // to Main for the view changes because this scope runs on IO.
                        delay(1000)
                        withContext(Dispatchers.Main) {
                            apiCallingLock = false
                            progressBar.visibility = View.GONE
                            enableInputs(true)
                        }
                    }
                }
            })

    }


    fun enableInputs(enabled: Boolean) {
        usernameView.isEnabled = enabled
        passwordView.isEnabled = enabled
        buttonView.isEnabled = enabled
    }


    companion object {
        private const val TAG = "LoginActivity"
    }
}
