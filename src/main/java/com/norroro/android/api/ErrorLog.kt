/*
 * Error report turned into JSON by Gson, with snake_case keys from SerializedName; fields left
 * unset go out as empty strings or false.
 */
package com.norroro.android.api

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class ErrorLog(val message: String) {

	@SerializedName("service_id")
	var serviceId: String = ""

	@SerializedName("app_uid")
	var appUid: String = ""

	@SerializedName("is_cn")
	var isCN: Boolean = false

	@SerializedName("api_domain")
	var apiDomain: String = ""

	/**
	 * No SerializedName, so the JSON key is "kicker".
	 */
	var kicker: String = ""

	@SerializedName("kicked_at")
	var kickedAt: String = ""

	@SerializedName("doh_url")
	var dohUrl: String = ""

	fun toJsonString(): String = Gson().toJson(this)
}
