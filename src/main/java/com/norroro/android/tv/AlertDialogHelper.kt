/*
 * Builds alert dialogs on the given activity. One kind is a plain message with a single dismiss
 * button. A suspend variant switches to the main dispatcher and then shows that same dialog, so
 * coroutine callers need not be on the UI thread. The third kind is an article dialog that renders
 * HTML into a text view of a custom layout and is closed by that layout's own button.
 */
package com.norroro.android.tv

import android.app.Activity
import android.app.AlertDialog
import android.widget.Button
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.norroro.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AlertDialogHelper(private val activity: Activity) {

    /**
     * A message with one dismiss button.
     */
    fun showMessageDialogWithStringId(stringId: Int) {
        AlertDialog.Builder(activity)
            .setMessage(stringId)
            .setPositiveButton(R.string.action_dismiss, null)
            .show()
    }

    /**
     * For callers on a background dispatcher: the dialog is shown on the main thread.
     */
    suspend fun suspendShowMessageDialogWithStringId(stringId: Int) {
        withContext(Dispatchers.Main) {
            showMessageDialogWithStringId(stringId)
        }
    }

    fun showArticleHtmlContentDialog(htmlContent: String) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_article, null)
        view.findViewById<TextView>(R.id.text_content).text =
            HtmlCompat.fromHtml(htmlContent, HtmlCompat.FROM_HTML_MODE_COMPACT)
        // The dialog has to exist before the button listener is set, because the listener
        // dismisses this very dialog.
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        view.findViewById<Button>(R.id.btn_dismiss_article).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }
}
