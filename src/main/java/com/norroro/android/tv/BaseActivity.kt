package com.norroro.android.tv

import androidx.fragment.app.FragmentActivity
import com.norroro.android.MyApplication
import com.norroro.android.MyData

/**
 * The parent of every activity: the application, its data and a lock against double API calls.
 */
open class BaseActivity : FragmentActivity() {

    /**
     * Holds only while the application class is MyApplication.
     */
    val myApplication: MyApplication
        get() = application as MyApplication

    /**
     * Read from the application on every access; nothing is cached here.
     */
    val myData: MyData
        get() = myApplication.myData

    // Set while an API call started from this screen is in flight
    var apiCallingLock = false

    /**
     * The id of the string resource with this name, or 0 when there is none.
     */
    fun getStringId(name: String): Int {
        return resources.getIdentifier(name, "string", packageName)
    }
}
