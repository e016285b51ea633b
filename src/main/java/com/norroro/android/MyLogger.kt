/*
 * Forwards a tag and message to the matching android.util.Log level only in non-release builds,
 * decided once from BuildConfig.IS_RELEASE; when logging is on, a null message throws at the !!
 * check.
 */
package com.norroro.android

import android.util.Log

class MyLogger {
    companion object {
        private val LOG = !BuildConfig.IS_RELEASE

        fun i (tag: String?, string: String?) {
            if (LOG) Log.i(tag, string!!)
        }
        fun e (tag: String?, string: String?) {
            if (LOG) Log.e(tag, string!!)
        }
        fun d (tag: String?, string: String?) {
            if (LOG) Log.d(tag, string!!)
        }
        fun v (tag: String?, string: String?) {
            if (LOG) Log.v(tag, string!!)
        }
        fun w (tag: String?, string: String?) {
            if (LOG) Log.w(tag, string!!)
        }
    }
}
