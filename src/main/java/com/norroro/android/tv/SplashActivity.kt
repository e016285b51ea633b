package com.norroro.android.tv

import android.content.Intent
import android.os.Bundle
import com.norroro.android.MyLogger
import com.norroro.android.model.Article
import com.norroro.android.model.MessageResult

class SplashActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        MyLogger.d(TAG, "onCreate")

        super.onCreate(savedInstanceState)

        // If device is not supported, show the not support activity
        if (myApplication.isNotSupportedDevice()) {
            val intent = Intent(this, NotSupportActivity::class.java)
            startActivity(intent)
            finish()
            return
        }

        if (myData.isLoggedIn) {
            // Both calls report through callbacks. checkHotNews stores the article on the
            // application, where MainActivity's checkAndShowHotArticle reads it.
            checkUser()
            checkHotNews()

            // Launch appropriate activity based on whether user has selected a server
            if (myData.hasEverServerSelected) {
                val intent = Intent(this, ServerActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
            }
        } else {
            // Redirect to login when not logged in
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
        }

        // Runs on every path except the unsupported one, which finishes itself, so the splash
        // never stays on the back stack.
        finish()
    }

    /**
     * Calls the user check API and logs failures
     */
    private fun checkUser() {
        myApplication.myApi.callApiUserCheck({
            MyLogger.d(TAG, "checked user")
        }) { result ->
            try {
                // Reading stringName is wrapped, so a failure while logging the error is caught
                // and logged too.
                MyLogger.e(TAG, "Error => " + result.stringName)
            } catch (ex: Exception) {
                ex.printStackTrace()
                MyLogger.e(TAG, "Error => ${ex.message}")
            }
        }
    }

    /**
     * Fetches the hot article and stores it in the application
     */
    private fun checkHotNews() {
        myApplication.myApi.callApiHotArticle({ article: Article? ->
            MyLogger.d(TAG, "checked hot article: $article")
            // A null article is stored as well, replacing any earlier value.
            myApplication.hotArticle = article
        }) { result: MessageResult ->
            try {
                MyLogger.e(TAG, "Error => " + result.stringName)
            } catch (ex: Exception) {
                ex.printStackTrace()
                MyLogger.e(TAG, "Error => ${ex.message}")
            }
        }
    }

    companion object {
        private const val TAG = "SplashActivity"
    }
}
