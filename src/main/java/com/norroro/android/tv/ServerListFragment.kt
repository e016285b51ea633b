/*
 * Lists the servers held in the application's myData in a ListView and turns a tap into either a
 * blocking dialog or a launch of ServerActivity carrying the chosen Server. The adapter receives
 * the same servers list object that myData holds. VPN state is read at tap time, so a list built
 * while the VPN was off still refuses changes once it is working.
 */
package com.norroro.android.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.norroro.android.MyApplication
import com.norroro.android.MyLogger
import com.norroro.android.R
import com.norroro.android.model.Server

open class ServerListFragment : Fragment() {

    private var thisContext: Context? = null
    private lateinit var listView: ListView
    private lateinit var listAdapter: ServerListAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                             savedInstanceState: Bundle?): View {
        MyLogger.i(TAG, "onCreateView")
        // The !! throws if the fragment is inflated without a parent container. MainActivity
        // always places it in frame_container.
        thisContext = container!!.context

        val rootView = inflater.inflate(R.layout.fragment_list, container, false)

        listView = rootView.findViewById(R.id.listview1)
        listAdapter = ServerListAdapter(container.context, MyApplication.getInstance().myData.servers)
        listView.adapter = listAdapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val server = listView.getItemAtPosition(position) as Server
            if (MyApplication.getInstance().myVpnManager.isVpnWorking()) {
                AlertDialogHelper(requireActivity()).showMessageDialogWithStringId(
                    R.string.msg_can_not_change_server_when_vpn_is_on)
            } else {
                val intent = Intent(container.context, ServerActivity::class.java)
                intent.putExtra(ServerActivity.MY_SERVER, server)
                startActivity(intent)
            }
        }

        return rootView
    }

    companion object {
        private const val TAG = "ServerListFragment"
    }
}
