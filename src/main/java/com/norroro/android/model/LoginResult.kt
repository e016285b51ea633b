/*
 * Serializable login response; Gson maps the snake_case keys ss_method and expired_at onto
 * ssMethod and expiredAt.
 */
package com.norroro.android.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class LoginResult (
    val token: String,
    val peer: String,
    val plan: String,
    @SerializedName("ss_method") val ssMethod: String,
    @SerializedName("expired_at") val expiredAt: String,
    val servers: ArrayList<Server> = ArrayList(),
) : Serializable
