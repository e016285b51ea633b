/*
 * Serializable connection details whose public_key and user_country_code JSON keys map to
 * camelCase fields via SerializedName.
 */
package com.norroro.android.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ConnectionResult(
    val uid: String,
    val port: Int,
    @SerializedName("public_key") val publicKey: String,
    @SerializedName("user_country_code") val userCountryCode: String
) : Serializable
