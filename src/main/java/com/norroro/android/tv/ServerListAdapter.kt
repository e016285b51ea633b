package com.norroro.android.tv

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.norroro.android.MyApplication
import com.norroro.android.R
import com.norroro.android.model.Server
import java.util.ArrayList

/**
 * Adapter for displaying server list items in the ListView
 */
class ServerListAdapter(
    val context: Context,
    private val serverList: ArrayList<Server>
) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = LayoutInflater.from(context)
        // A fresh row is inflated on every call and convertView is ignored. The check mark
        // therefore starts empty and is set only for the selected row.
        val view = inflater.inflate(R.layout.server_item, null)

        // Initialize UI components
        val flagImageView: ImageView = view.findViewById(R.id.server_flag)
        val nameTextView: TextView = view.findViewById(R.id.item_server_name)
        val descTextView: TextView = view.findViewById(R.id.item_server_desc)
        val checkMarkImageView: ImageView = view.findViewById(R.id.item_server_checked)

        // Get server data for current position
        val currentServer = serverList[position]

        // Set server flag
        flagImageView.setImageResource(getDrawableId(currentServer.flagName))
        
        // Set server name and description
        nameTextView.text = currentServer.name
        descTextView.text = currentServer.desc
        
        // Set check mark if this is the selected server
        val isSelectedServer = MyApplication.getInstance().myData.selectedServerUid == currentServer.uid
        if (isSelectedServer) {
            checkMarkImageView.setImageResource(R.drawable.ic_baseline_check_24)
        }

        return view
    }

    override fun getItem(position: Int): Any {
        return serverList[position]
    }

    /**
     * Every item reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return serverList.size
    }

    /**
     * Get drawable resource ID by name
     */
    private fun getDrawableId(name: String): Int {
        // getIdentifier returns 0 when no drawable has that name.
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }
}
