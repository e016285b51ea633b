/*
 * Wraps the Retrofit service in callback-style API calls: most methods build a JSON request body,
 * often starting from createBaseParams, enqueue the call asynchronously and hand the Response to
 * handleApiResponse, which either passes the parsed body to onSuccess or builds a MessageResult
 * for onError. Transport failures (Retrofit onFailure) skip handleApiResponse and go straight to
 * onNG with code 4101. The login, check, prepare-connection and report-error calls write to
 * DataRepository before calling onOK, so callers see updated stored data once onOK runs. The token
 * header is read from stored user data each time a call starts, so calls made after login use
 * whatever the login result stored.
 */
package com.norroro.android.api

import com.google.gson.Gson
import com.norroro.android.MyLogger
import com.norroro.android.data.DataRepository
import com.norroro.android.data.DeviceInfoProvider
import com.norroro.android.model.Article
import com.norroro.android.model.CheckResult
import com.norroro.android.model.ConnectionResult
import com.norroro.android.model.LoginResult
import com.norroro.android.model.MessageResult
import com.norroro.android.model.Server
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MyApi(
    private val dataRepository: DataRepository,
    private val deviceInfoProvider: DeviceInfoProvider
) {
    // Google Gson to Data Class
    private val gson = Gson()

    /**
     * API Service
     * ryoService = ApiClient().ryoService
     */
    private lateinit var ryoService: ApiService
    /**
     * Runs once per MyApi instance, building a new ApiClient and keeping its ryoService, which
     * every call method below uses; the domain is logged only here.
     */
    init {
        // ApiClient
        if (!::ryoService.isInitialized) {
            // call Ryo API
            val ryoClient = ApiClient()
            ryoService = ryoClient.ryoService

            // for debug
            MyLogger.d(TAG, " ryoClient.currentApiDomain => " + ryoClient.currentApiDomain)
        }
    }

    /**
     * Create base parameters for API calls
     */
    private fun createBaseParams(): JSONObject {
        // Builds a new JSONObject on each call, so callers such as login and report-error can add
        // their own keys without affecting other requests; the device values are read when the
        // request is built, not cached.
        val deviceInfo = deviceInfoProvider.deviceInfo
        return JSONObject().apply {
            put("product_name", deviceInfo.productName)
            put("device_name", deviceInfo.deviceName)
            put("os", deviceInfo.osName)
            put("os_version", deviceInfo.osVersion)
            put("app_version", deviceInfo.appVersionName)
            put("locale", deviceInfo.locale)
            put("device_uid", deviceInfo.deviceUid)
            put("public_key", deviceInfo.deviceUid)  // Use device UID as public key
            put("device_manufacturer", deviceInfo.deviceManufacturer)
            put("has_gms", deviceInfo.hasGooglePlayServices)
            put("is_amazon", deviceInfo.isAmazonDevice)
            put("is_cnsp", deviceInfo.isNotSupportedDevice)
        }
    }

    /**
     * API access (Retrofit Callback)
     * @param response Response<T>
     * @param onSuccess Function in Success
     * @param onError Function in Error
     */
    private fun <T> handleApiResponse(
        response: Response<T>,
        onSuccess: (T) -> Unit,
        onError: (MessageResult) -> Unit,
        emptyBody: T? = null
    ) {
        // isSuccessful covers 2xx codes only; any other code, such as 401 or 500, goes to the
        // error branch.
        MyLogger.d(TAG, "Response code: ${response.code()}")

        if (response.isSuccessful) {
            // A successful response with no body (such as 204) succeeds with the caller's
            // emptyBody; where the caller gives none it goes to onError.
            (response.body() ?: emptyBody)?.let {
                MyLogger.d(TAG, "Response body: $it")
                // For example, a 204 from remove-connection has a null body, so the empty
                // ResponseBody passed as emptyBody reaches onSuccess; a 204 on the login call has
                // no emptyBody and reports "Empty response body" with code 204.
                onSuccess(it)
            } ?: onError(MessageResult(response.code(), "Empty response body"))
        } else {
            // エラーレスポンスの詳細を取得
            try {
                // string() reads and consumes the error stream; an IOException here falls through
                // to the outer catch, which reports the exception message with the HTTP code.
                val errorBody = response.errorBody()?.string()
                MyLogger.d(TAG, "Error response body => $errorBody")

                if (!errorBody.isNullOrEmpty()) {
                    // Try to parse as JSON error response
                    try {
                        // A plain-text body such as an HTML error page makes Gson throw, which the
                        // inner catch turns into a generic message; valid JSON lacking a code
                        // field leaves code at 0.
                        val messageResult = gson.fromJson(errorBody, MessageResult::class.java)
                        MyLogger.d(TAG, "Parsed error response: code=${messageResult.code}, message=${messageResult.message}")
                        // Ensure the code field is set if it's missing
                        if (messageResult.code == 0) {
                            // For example, a 403 whose body is {"message":"denied"} reaches
                            // onError as code 403 with message "denied".
                            messageResult.code = response.code()
                        }
                        onError(messageResult)
                    } catch (parseError: Exception) {
                        // If JSON parsing fails, report a generic parse error
                        MyLogger.e(TAG, "Failed to parse error response: $parseError")
                        onError(MessageResult(response.code(), "Failed to parse error response"))
                    }
                } else {
                    MyLogger.e(TAG, "Empty error response")
                    // Both a null and an empty error body end here with the HTTP code and a fixed
                    // message.
                    onError(MessageResult(response.code(), "Unknown error occurred"))
                }
            } catch (e: Exception) {
                MyLogger.e(TAG, "API Error => $e")
                // Catches failures while reading the error body; if the exception has no message,
                // a fixed text is used.
                onError(MessageResult(response.code(), e.message ?: "Unknown error occurred"))
            }
        }
    }

    /**
     * call API (login)
     * @param username String
     * @param password String
     * @param onOK Function in Success
     * @param onNG Function in Error
     */
    fun callApiLogin(username: String, password: String, onOK: () -> Unit, onNG: (MessageResult) -> Unit) {
        // The login body is the device parameters plus the credentials in the same JSON object,
        // sent without a token header.
        val jsonObject = createBaseParams().apply {
            put("username", username)
            put("password", password)
        }
        
        ryoService.login(jsonObject.toString().toRequestBody(jsonMediaType)).enqueue(object : Callback<LoginResult> {
            override fun onFailure(call: Call<LoginResult>, throwable: Throwable) {
                MyLogger.e(TAG, "onFailure Error => $throwable")
                // Only login maps the common network exceptions to short readable texts; the other
                // calls report throwable.toString() instead. The code is 4101 in every case.
                val errorMessage = when (throwable) {
                    is UnknownHostException -> "Network connection error"
                    is SocketTimeoutException -> "Connection timeout"
                    is ConnectException -> "Failed to connect to server"
                    is IllegalStateException -> "Connection closed unexpectedly"
                    else -> throwable.message ?: "Unknown error occurred"
                }
                MyLogger.e(TAG, "onFailure errorMessage => $errorMessage")
                onNG(MessageResult(4101, errorMessage))
            }

            override fun onResponse(call: Call<LoginResult>, response: Response<LoginResult>) {
                // The username is stored before the login result is applied, and onOK runs only
                // after both writes, so a caller may read the stored data inside onOK.
                handleApiResponse(
                    response = response,
                    onSuccess = { loginResult ->
                        // for save
                        dataRepository.updateUsername(username)
                        dataRepository.updateByLoginResult(loginResult)

                        // Login Success
                        onOK()
                    },
                    onError = { messageResult ->
                        onNG(messageResult)
                    }
                )
            }
        })
    }

    /**
     * call API (check)
     * @param onOK Function in Success
     * @param onNG Function in Error
     */
    fun callApiUserCheck(onOK: () -> Unit, onNG: (MessageResult) -> Unit) {
        val jsonObject = createBaseParams()
        // The token header comes from the user data stored at the moment of the call, so this
        // needs a prior login that stored it.
        ryoService.check(dataRepository.getUserData().apiTokenHeader, jsonObject.toString().toRequestBody(jsonMediaType))
            .enqueue(object : Callback<CheckResult> {
                override fun onFailure(call: Call<CheckResult>, throwable: Throwable) {
                    MyLogger.e(TAG, "callApiUserCheck Error => $throwable")
                    onNG(MessageResult(4101, throwable.toString()))
                }

                override fun onResponse(call: Call<CheckResult>, response: Response<CheckResult>) {
                    handleApiResponse(
                        response = response,
                        onSuccess = { checkResult ->
                            // for save
                            dataRepository.updateByCheckResult(checkResult)

                            onOK()
                        },
                        onError = { messageResult ->
                            onNG(messageResult)
                        }
                    )
                }
            })
    }

    /**
     * call API (servers)
     * @param onOK Function in Success
     * @param onNG Function in Error
     */
    fun callApiServers(onOK: (ArrayList<Server>) -> Unit, onNG: (MessageResult) -> Unit) {
        val jsonObject = createBaseParams()
        // The server list is passed straight to the caller and nothing is stored; choosing a
        // server is left to the caller.
        ryoService.fetchServers(dataRepository.getUserData().apiTokenHeader, jsonObject.toString().toRequestBody(jsonMediaType))
            .enqueue(object : Callback<ArrayList<Server>> {
                override fun onFailure(call: Call<ArrayList<Server>>, throwable: Throwable) {
                    MyLogger.e(TAG, "Error => $throwable")
                    onNG(MessageResult(4101, throwable.toString()))
                }

                override fun onResponse(call: Call<ArrayList<Server>>, response: Response<ArrayList<Server>>) {
                    handleApiResponse(
                        response = response,
                        onSuccess = { serverList ->
                            onOK(serverList)
                        },
                        onError = { messageResult ->
                            onNG(messageResult)
                        }
                    )
                }
            })
    }

    /**
     * call API (prepare connection)
     * @param onOK Function in Success
     * @param onNG Function in Error
     */
    fun callApiPrepareConnection(onOK: () -> Unit, onNG: (MessageResult) -> Unit) {
        // The snapshot taken here builds the request; on success the stored userData is read again,
        // so changes made while the call is in flight are kept.
        val userData = dataRepository.getUserData()
        // Unlike the other POST-style calls, this body omits the device parameters and holds only
        // the peer and selected server uids from the snapshot.
        val jsonObject = JSONObject().apply {
            put("peer", userData.peerUid)
            put("server", userData.selectedServerUid)
        }
        ryoService.prepareConnection(userData.apiTokenHeader, jsonObject.toString().toRequestBody(jsonMediaType))
            .enqueue(object : Callback<ConnectionResult> {
                override fun onFailure(call: Call<ConnectionResult>, throwable: Throwable) {
                    MyLogger.e(TAG, "Error => $throwable")
                    onNG(MessageResult(4101, throwable.toString()))
                }

                override fun onResponse(call: Call<ConnectionResult>, response: Response<ConnectionResult>) {
                    // The connectionUid saved here is what callApiRemoveConnection later sends, so
                    // prepare must succeed before a removal can name the right connection.
                    handleApiResponse(
                        response = response,
                        onSuccess = { connectionResult ->
                            // for save
                            dataRepository.saveUserData(
                                dataRepository.getUserData().copy(
                                    userCountryCode = connectionResult.userCountryCode,
                                    connectionUid = connectionResult.uid
                                )
                            )
                            onOK()
                        },
                        onError = { messageResult ->
                            onNG(messageResult)
                        }
                    )
                }
            })
    }

    /**
     * call API (remove connection)
     * @param onOK Function in Success
     * @param onNG Function in Error
     */
    fun callApiRemoveConnection(onOK: () -> Unit, onNG: (MessageResult) -> Unit) {
        val userData = dataRepository.getUserData()
        // The connection uid is passed as a separate argument rather than in a JSON body; it is
        // read from stored data when the call starts.
        ryoService.removeConnection(userData.apiTokenHeader, userData.connectionUid).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, throwable: Throwable) {
                MyLogger.e(TAG, "Error => $throwable")
                onNG(MessageResult(4101, throwable.toString()))
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                handleApiResponse(
                    response = response,
                    emptyBody = "".toResponseBody(),
                    onSuccess = {
                        onOK()
                    },
                    onError = { messageResult ->
                        onNG(messageResult)
                    }
                )
            }
        })
    }

    /**
     * call API (report error)
     * @param onOK Function in Success
     * @param onNG Function in Error
     */
    fun callApiReportError(onOK: () -> Unit, onNG: (MessageResult) -> Unit) {
        // get error logs
        val userData = dataRepository.getUserData()

        // Base parameters
        val jsonObject = createBaseParams().apply {
            // The logs are added as a single string value, so in the request JSON they appear as
            // an escaped string, not as a nested object or array.
            put("error_logs", userData.errorLogsJsonString)
        }

        // This request carries no token header, so it can be sent before login.
        ryoService.reportError(jsonObject.toString().toRequestBody(jsonMediaType)).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, throwable: Throwable) {
                MyLogger.e(TAG, "Error => $throwable")
                onNG(MessageResult(4101, throwable.toString()))
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                handleApiResponse(
                    response = response,
                    emptyBody = "".toResponseBody(),
                    onSuccess = {
                        dataRepository.clearErrorLogs()
                        onOK()
                    },
                    onError = { messageResult ->
                        onNG(messageResult)
                    }
                )
            }
        })
    }

    /**
     * call API (hot article)
     * @param onOK Function in Success
     * @param onNG Function in Error
     */
    fun callApiHotArticle(onOK: (Article) -> Unit, onNG: (MessageResult) -> Unit) {
        // get device info
        val deviceInfo = deviceInfoProvider.deviceInfo
        
        // Only the product name is sent besides the token, and the parsed Article is handed to the
        // caller without being stored.
        ryoService.fetchHotArticle(dataRepository.getUserData().apiTokenHeader, deviceInfo.productName).enqueue(object : Callback<Article> {
            override fun onFailure(call: Call<Article>, throwable: Throwable) {
                MyLogger.e(TAG, "Error => $throwable")
                onNG(MessageResult(4101, throwable.toString()))
            }

            override fun onResponse(call: Call<Article>, response: Response<Article>) {
                handleApiResponse(
                    response = response,
                    onSuccess = { article ->
                        onOK(article)
                    },
                    onError = { messageResult ->
                        onNG(messageResult)
                    }
                )
            }
        })
    }

    // Companion object for constants
    companion object {
        const val TAG = "MyApi"

        // JSON Content-Type
        private val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()!!
    }
}
