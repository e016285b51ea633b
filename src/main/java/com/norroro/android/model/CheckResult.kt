/*
 * Serializable plan check result mapping snake_case JSON keys; servers defaults to empty only when
 * constructed in Kotlin without it.
 */
package com.norroro.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class CheckResult(
    val plan: String,
    @SerializedName("ss_method") val ssMethod: String,
    @SerializedName("expired_at") val expiredAt: String,
    val servers: ArrayList<Server> = ArrayList()
) : Serializable
