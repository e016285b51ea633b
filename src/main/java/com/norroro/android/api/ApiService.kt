/*
 * Declares the API endpoints as Retrofit calls, each path relative to the base URL ApiClient sets,
 * so "login" becomes ".../api/client/v1/login". A returned Call sends nothing until it is executed
 * or enqueued. Callers build the JSON bodies themselves as RequestBody. Replies become model
 * objects through the Gson converter, or stay raw as ResponseBody.
 */
package com.norroro.android.api

import com.norroro.android.model.Article
import com.norroro.android.model.CheckResult
import com.norroro.android.model.ConnectionResult
import com.norroro.android.model.LoginResult
import com.norroro.android.model.Server
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
	/**
	 * Login and error reporting carry no Authorization header; the other endpoints send the
	 * caller's string unchanged.
	 */
	@Headers("Content-Type: application/json")
	@POST("login")
	fun login(@Body params: RequestBody): Call<LoginResult>

	@Headers("Content-Type: application/json")
	@POST("errors")
	fun reportError(@Body params: RequestBody): Call<ResponseBody>

	@Headers("Content-Type: application/json")
	@POST("servers")
	fun fetchServers(
		@Header("Authorization") authorization: String,
		@Body body: RequestBody
	): Call<ArrayList<Server>>

	/**
	 * Retrofit URL-encodes the product name before placing it in the path.
	 */
	@GET("news/hot/{product_name}")
	@Headers("Content-Type: application/json")
	fun fetchHotArticle(
		@Header("Authorization") authorization: String,
		@Path("product_name") productName: String
	): Call<Article>

	@Headers("Content-Type: application/json")
	@POST("connection")
	fun prepareConnection(
		@Header("Authorization") authorization: String,
		@Body params: RequestBody
	): Call<ConnectionResult>

	@Headers("Content-Type: application/json")
	@POST("check")
	fun check(
		@Header("Authorization") authorization: String,
		@Body params: RequestBody
	): Call<CheckResult>

	/**
	 * The id fills the path segment, so the call targets one connection.
	 */
	@DELETE("connection/{id}")
	@Headers("Content-Type: application/json")
	fun removeConnection(
		@Header("Authorization") authorization: String,
		@Path("id") connectionId: String
	): Call<ResponseBody>
}
