/*
 * Describes one server entry from the API and derives display values from its raw fields. It
 * builds a flag name and picks a bundled drawable from the city and country code, and it chooses a
 * host string, preferring publicIp over domain.
 */
package com.norroro.android.model

import com.google.gson.annotations.SerializedName
import com.norroro.android.R

import java.io.Serializable
import java.util.Locale

data class Server (
    val uid: String,
    val name: String,
    val desc: String,
    val pubkey: String,
    val port: String,
    val ip: String,
    val domain: String,
    val city: String,
    @SerializedName("vpn_type") val vpnType: String,
    @SerializedName("public_ip") val publicIp: String,
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("is_dynamic") val isDynamic: Boolean,
    ) : Serializable {
    /**
     * This lowercases without an explicit locale, so a country code of JP gives flag_jp.
     */
    val flagName: String get() {
        return "flag_" + countryCode.lowercase()
    }

    /**
     * Lowercasing first means both CN and cn match.
     */
    fun isCN(): Boolean {
        return "cn" == countryCode.lowercase(Locale.getDefault())
    }
    fun isJP(): Boolean {
        return "jp" == countryCode.lowercase(Locale.getDefault())
    }
    /**
     * City checks run before country checks, so an Osaka server gets image_osaka, any other jp
     * city gets image_tokyo, and any unlisted code gets image_global.
     */
    val imageId: Int get() {
        val lowerCity = city.lowercase(Locale.getDefault())
        val lowerCountryCode = countryCode.lowercase(Locale.getDefault())
        if ("osaka" == lowerCity) {
            return R.drawable.image_osaka
        } else if ("tokyo" == lowerCity) {
            return R.drawable.image_tokyo
        } else if ("ishikari" == lowerCity) {
            return R.drawable.image_hokkaido
        } else if ("jp" == lowerCountryCode) {
            return R.drawable.image_tokyo
        } else if ("us" == lowerCountryCode) {
            return R.drawable.image_usa
        } else if ("sg" == lowerCountryCode) {
            return R.drawable.image_singapore
        } else if ("hk" == lowerCountryCode) {
            return R.drawable.image_hongkong
        } else {
            return R.drawable.image_global
        }
    }
    /**
     * A blank publicIp, either empty or whitespace-only such as " ", falls back to domain.
     */
    val host: String get() {
        if (publicIp.isBlank()) {
            return domain
        }
        return publicIp
    }
}
