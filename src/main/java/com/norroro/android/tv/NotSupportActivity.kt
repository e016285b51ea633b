/*
 * Shows a notice screen for unsupported devices. Its one button sends the user to the home screen
 * rather than finishing the activity, and onCreate calls myData.destroy() once, after the button
 * is wired.
 */
package com.norroro.android.tv

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.norroro.android.R

class NotSupportActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_not_support)
        val btnDismiss = findViewById<Button>(R.id.button_dismiss)

        btnDismiss.setOnClickListener {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.addCategory(Intent.CATEGORY_HOME)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }

        myData.destroy()
    }

    companion object {
        private const val TAG = "NotSupportActivity"
    }
}
