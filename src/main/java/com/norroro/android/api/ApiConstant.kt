package com.norroro.android.api

class ApiConstant {
	companion object {
		const val ryoDohURL = "https://resolver.example/dns-query"
		/**
		 * Literal IPs for the DoH host, so resolving it needs no other DNS; the system property
		 * norroro.dohIPs (comma-separated) replaces them.
		 */
		val ryoDohIPs = System.getProperty("norroro.dohIPs")?.split(",")?.toTypedArray() ?: arrayOf("203.0.113.10", "203.0.113.11")
		/**
		 * Index 0 is the domain ApiClient uses.
		 */
		val apiDomains =
			arrayOf(
				"api1.example",
				"api2.example"
			)
		const val DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ"
	}
}
