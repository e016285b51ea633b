/*
 * Builds the Retrofit ApiService used for API calls, on an OkHttp client that resolves hostnames
 * over DNS-over-HTTPS. The init block first builds a plain client with timeouts and a retry
 * interceptor. That client carries the DoH resolver's own queries. The client is then rebuilt with
 * the resolver as its DNS and bound to the first API domain.
 */
package com.norroro.android.api

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ApiClient {

	private lateinit var bootstrapClient: OkHttpClient
	lateinit var ryoService: ApiService
	lateinit var currentApiDomain: String
	private lateinit var retrofit: Retrofit


	// DNS-over-HTTPS resolver whose own host is reached through fixed bootstrap IPs
	private fun getRyoDoH(bootstrapClient: OkHttpClient): DnsOverHttps {
		val ips: MutableList<InetAddress> = ArrayList()
		for (ipsString: String in ApiConstant.ryoDohIPs) {
			// A literal IP string is parsed without a DNS lookup, so the DoH host is reachable
			// before any resolver exists.
			ips += InetAddress.getByName(ipsString)
		}
		return DnsOverHttps.Builder().client(bootstrapClient).url(ApiConstant.ryoDohURL.toHttpUrl()).bootstrapDnsHosts(ips)
			.build()
	}
	init {
		bootstrapClient = OkHttpClient.Builder()
			.connectTimeout(5, TimeUnit.SECONDS)
			.writeTimeout(5, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.addInterceptor(RetryInterceptor())
			.build()
		// getRyoDoH must get the client before its DNS is replaced, so the resolver's own requests
		// use the bootstrap IPs rather than itself.
		bootstrapClient = bootstrapClient.newBuilder().dns(getRyoDoH(bootstrapClient)).build()
		currentApiDomain = ApiConstant.apiDomains[0]
		val baseURL = "https://" + currentApiDomain + "/api/client/v1/"
		if (!this::ryoService.isInitialized) {
			retrofit = Retrofit.Builder()
				.client(bootstrapClient)
				.baseUrl(baseURL)
				.addConverterFactory(GsonConverterFactory.create())
				.build()
			ryoService = retrofit.create(ApiService::class.java)
		}

    }
}
