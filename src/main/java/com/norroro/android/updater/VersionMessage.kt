/*
 * Holds the parsed version JSON; its keys match these property names, and url points at the APK.
 */
package com.norroro.android.updater

import java.io.Serializable
import java.util.ArrayList

data class VersionMessage(
    val latestVersion: String,
    val latestVersionCode: Int,
    val url: String,
    val releaseNotes: ArrayList<String> = ArrayList()
) : Serializable
