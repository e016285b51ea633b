/*
 * Shows the signed-in account's name, plan and short expiry date, read from the application's
 * shared data, and offers sign-out. The logout button first asks the VPN manager whether the
 * tunnel is working. If it is, the user is told to disconnect first. Otherwise a confirmation
 * dialog appears, and only its yes button resets the application and restarts from the splash
 * activity.
 */
package com.norroro.android.tv

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.norroro.android.MyApplication
import com.norroro.android.R

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_about, container, false)
        val myApplication = MyApplication.getInstance()
        val myData = myApplication.myData

        rootView.findViewById<TextView>(R.id.tv_about_username).text = myData.username
        rootView.findViewById<TextView>(R.id.tv_about_plan).text = myData.plan
        rootView.findViewById<TextView>(R.id.tv_about_expiration).text = myData.expiredAtYMD10

        rootView.findViewById<Button>(R.id.btn_logout).setOnClickListener {
            // The tunnel state is read on each click rather than when the view is built, so it
            // reflects the moment of the tap.
            if (myApplication.myVpnManager.isVpnWorking()) {
                AlertDialogHelper(requireActivity()).showMessageDialogWithStringId(
                    R.string.msg_disconnect_before_sign_out)
            } else {
                AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.sign_out_confirm)
                    .setPositiveButton(R.string.action_yes) { _, _ -> signOut() }
                    .setNegativeButton(R.string.action_no, null)
                    .show()
            }
        }
        return rootView
    }

    // SplashActivity sends the signed-out user to the login screen
    private fun signOut() {
        val activity = requireActivity()
        // The reset comes before the splash activity is started, so that activity already finds
        // the user signed out.
        MyApplication.getInstance().resetApp()
        startActivity(Intent(activity, SplashActivity::class.java))
        // Finishing this activity after the start keeps Back from returning to this signed-in
        // screen.
        activity.finish()
    }
}
