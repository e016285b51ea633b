/*
 * Contract for persisting the app UID, the signed-in user's data and error logs, including merges
 * of login and check results into that data.
 */
package com.norroro.android.data

import com.norroro.android.api.ErrorLog
import com.norroro.android.model.CheckResult
import com.norroro.android.model.LoginResult

interface DataRepository {
    fun getAppUid(): String
    fun getUserData(): UserData
    fun saveUserData(userData: UserData)
    fun updateUsername(username: String)
    fun clearUserData()
    fun addErrorLog(errorLog: ErrorLog)
    fun clearErrorLogs()
    fun updateByLoginResult(loginResult: LoginResult)
    fun updateByCheckResult(checkResult: CheckResult)
}
