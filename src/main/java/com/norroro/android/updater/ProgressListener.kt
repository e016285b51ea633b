/*
 * Reports download progress as bytes read against total length, with a flag once finished.
 */
package com.norroro.android.updater

interface ProgressListener {
    fun update(bytesRead: Long, contentLength: Long, done: Boolean)
}
