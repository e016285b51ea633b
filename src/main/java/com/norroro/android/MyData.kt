/*
 * Exposes the stored user record from a DataRepository as properties. Most getters read a fresh
 * record from the repository on every access. Most setters copy that record with one field changed
 * and save it back, so nothing is cached in this class. Server choice builds on this: selectServer
 * finds a server by uid or picks one at random, then stores its uid, and getSelectedServer replays
 * that choice with the stored uid. leafConfig turns the chosen server into a sectioned text
 * configuration, using the DNS, proxy and routing helpers.
 */
package com.norroro.android

import android.content.Context
import com.google.gson.Gson
import com.norroro.android.api.ErrorLog
import com.norroro.android.data.DataRepository
import com.norroro.android.model.CheckResult
import com.norroro.android.model.LoginResult
import com.norroro.android.model.Server
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random

/*
 * DataRepositoryを使用したデータアクセスクラス
 */
class MyData(private val context: Context, private val dataRepository: DataRepository) {

    /**
     * Read through getAppUid rather than from the user record, and reused as the password in both
     * proxy formats built by createProxyConfig.
     */
    val appUid: String
        get() = dataRepository.getAppUid()

    // ユーザーデータの管理
    var username: String
        get() = dataRepository.getUserData().username
        set(value) = dataRepository.updateUsername(value)

    var acceptedAgreement: Boolean
        get() = dataRepository.getUserData().acceptedAgreement
        set(value) {
            // The current record is read and copied with only acceptedAgreement changed, so every
            // other field keeps its stored value; the setters below follow the same pattern.
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(acceptedAgreement = value))
        }

    var plan: String
        get() = dataRepository.getUserData().plan
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(plan = value))
        }

    var userCountryCode: String
        get() = dataRepository.getUserData().userCountryCode
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(userCountryCode = value))
        }

    /**
     * Case-insensitive, so "CN", "cn" and "Cn" all give true; an empty code gives false.
     */
    val isCN: Boolean
        get() = userCountryCode.lowercase() == "cn"

    var apiToken: String
        get() = dataRepository.getUserData().apiToken
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(apiToken = value))
        }

    /**
     * This class gives it no setter, so it cannot be changed through this class.
     */
    val apiTokenHeader: String
        get() = dataRepository.getUserData().apiTokenHeader

    var peerUid: String
        get() = dataRepository.getUserData().peerUid
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(peerUid = value))
        }

    var connectionUid: String
        get() = dataRepository.getUserData().connectionUid
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(connectionUid = value))
        }

    // 取得時は常にexpiredAtStringから解析する
    var expiredAt: Date? = null
        get() {
            val expiredAtString = expiredAtString
            // A blank stored value means there is no expiry, and the getter returns null without
            // attempting a parse.
            if (expiredAtString.isBlank()) return null

            // The pattern has no zone, so the result is read in the default time zone;
            // parse(String) stops once the pattern is matched, so trailing text such as
            // ".456+09:00" after the seconds is ignored.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
            return try {
                dateFormat.parse(expiredAtString)
            } catch (e: Throwable) {
                // Any parse failure, such as a string in another layout, yields null instead of
                // throwing to the caller.
                null
            }
        }
        set(value) {
            field = value
        }

    /**
     * The raw stored text; expiredAt and expiredAtYMD10 are both derived from it on each read.
     */
    var expiredAtString: String
        get() = dataRepository.getUserData().expiredAt
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(expiredAt = value))
        }

    /**
     * ex. 2023-12-31T01:02:03.456+09:00 -> 2023-12-31
     * ex. 2023-12-31T01:02:03.456 -> 2023-12-31
     * ex. 2023-12-31T01:02:03=+09:00 -> 2023-12-31
     * ex. 2023-12-31T01:02:03= -> 2023-12-31
     * ex. [blank string] -> ""
     */
    var expiredAtYMD10: String = ""
        get () {
            val expiredAt = expiredAtString

            // A value shorter than ten characters, such as "2023-12", gives "" rather than letting
            // substring throw; ten spaces count as blank and also give "".
            return if (expiredAt.isBlank() || expiredAt.length < 10) ""
            else expiredAt.substring(0, 10)
        }
        set(value) {
            field = value
        }

    var ssMethod: String
        get() = dataRepository.getUserData().ssMethod
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(ssMethod = value))
        }

    var hotArticleID: String
        get() = dataRepository.getUserData().hotArticleID
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(hotArticleID = value))
        }

    var hasHotArticleOpened: Boolean
        get() = dataRepository.getUserData().hasHotArticleOpened
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(hasHotArticleOpened = value))
        }

    // 選択されたサーバーの管理
    var selectedServerUid: String
        get() = dataRepository.getUserData().selectedServerUid
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(selectedServerUid = value))
        }

    /**
     * True once any non-blank uid has been stored, even if that uid no longer matches a server in
     * the list.
     */
    val hasEverServerSelected: Boolean
        get() = selectedServerUid.isNotBlank()

    // ErrorLogsの管理
    val errorLogsJsonString: String
        get() = dataRepository.getUserData().errorLogsJsonString

    /**
     * The getter returns a new ArrayList on each read, so adding to it changes nothing stored;
     * assign the list back here or use addErrorLog.
     */
    var errorLogs: ArrayList<ErrorLog>
        get() = ArrayList(dataRepository.getUserData().errorLogs)
        set(value) {
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(errorLogs = value))
        }

    // Serversの管理
    var servers: ArrayList<Server>
        get() = ArrayList(dataRepository.getUserData().servers)
        set(value) {
            // As with errorLogs, each read builds a new list, so changes to a returned list
            // persist only when it is assigned back through this setter.
            val current = dataRepository.getUserData()
            dataRepository.saveUserData(current.copy(servers = value))
        }

    /**
     * ログイン応答からユーザー情報を更新
     */
    fun updateByLoginResult(loginResult: LoginResult) {
        dataRepository.updateByLoginResult(loginResult)
    }

    /**
     * ユーザーチェック応答からユーザー情報を更新
     */
    fun updateByCheckResult(checkResult: CheckResult) {
        dataRepository.updateByCheckResult(checkResult)
    }

    /**
     * ユーザーデータをクリア
     */
    fun destroy() {
        dataRepository.clearUserData()
    }

    /**
     * エラーログを追加
     */
    fun addErrorLog(errorLog: ErrorLog) {
        // Appends through the repository, so callers do not have to read, append to and write back
        // the whole list themselves.
        dataRepository.addErrorLog(errorLog)
    }

    /**
     * エラーログをクリア
     */
    fun clearErrorLogs() {
        dataRepository.clearErrorLogs()
    }

    override fun toString(): String {
        // Each interpolation re-reads the repository, and servers and errorLogs are serialised to
        // JSON by a new Gson instance on every call.
        return "appUid = ${appUid},\n" +
                "username = ${username},\n" +
                "plan = ${plan},\n" +
                "apiToken = ${apiToken},\n" +
                " peerUid = ${peerUid},\n" +
                " expiredAtString = ${expiredAtString},\n" +
                "selectedServerUid = ${selectedServerUid},\n" +
                "servers = ${Gson().toJson(servers)}" +
                "errorLogs = ${Gson().toJson(errorLogs)}"
    }

    /**
     * 使用サーバーの選択
     */
    fun selectServer(newSelectedUid: String): Server? {
        // サーバーリストが空ならnullを返す
        if (servers.isEmpty()) return null

        // Stays null for a blank or unknown uid, which sends control on to the random pick below.
        var server: Server? = null

        // 引数で渡されたサーバーIDを検索
        if (newSelectedUid.isNotBlank()) {
            // If several servers share the uid, the first one in list order is used.
            val target = servers.find { it.uid == newSelectedUid }
            if (target != null) server = target
        }

        // 引数のIDが検索されなかったならランダムに選ぶ
        if (server == null) {
            // nextInt(size) returns 0 to size - 1, so with three servers idx is 0, 1 or 2; the
            // early return above guarantees size is at least 1.
            val idx = Random().nextInt(servers.size)
            server = servers[idx]
        }

        // 新規に選ばれたサーバーが現在のサーバーと異なるなら更新
        if (selectedServerUid != server.uid) selectedServerUid = server.uid

        // After a random pick the new uid has already been saved, so later getSelectedServer calls
        // return that same server while it stays in the list.
        return server
    }

    /**
     * selectServer()のラッパー関数
     */
    fun getSelectedServer(): Server? {
        // Passing the stored uid keeps the current choice when it still exists; otherwise a random
        // server is picked and saved, so reading this can write to the repository.
        return selectServer(selectedServerUid)
    }

    val isLoggedIn: Boolean
        get() {
            // Both values must be non-blank; a stored token without a peer uid counts as logged
            // out.
            return peerUid.isNotBlank() && apiToken.isNotBlank()
        }

    val hasConnection: Boolean
        get() {
            // Only the stored connectionUid matters; no server or login state is checked.
            return connectionUid.isNotBlank()
        }

    /**
     * 使用するDNSサーバーの設定
     */
    private fun getDnsServers(): String {
        if (userCountryCode.lowercase() == "cn") {
            // CNでも同じDNSサーバーを使う
        }

        // Every country code gets the same comma-separated list, which is inserted into the
        // dns-server line of leafConfig.
        return "8.8.8.8, 1.1.1.1"
    }

    /**
     * リーフ用プロキシの設定
     */
    private fun createProxyConfig(server: Server): String {
        // The line format depends on vpnType: trojan sends the server domain as sni, and
        // shadowsocks uses the stored ssMethod. Any other type gives "", which leaves the MyServer
        // entry in leafConfig empty.
        return when (server.vpnType) {
            "trojan" -> "trojan, ${server.host}, ${server.port}, password=${appUid}, sni=${server.domain}"
            "shadowsocks" -> "ss, ${server.host}, ${server.port}, encrypt-method=${ssMethod}, password=${appUid}"
            else -> ""
        }
    }

    /**
     * リーフ用経路の設定
     */
    private fun createRoutingRules(): String {
        // FINAL names MyServer, which must match the key that leafConfig defines under [Proxy].
        return """
            DOMAIN-SUFFIX, service-a.example, Direct
            DOMAIN-SUFFIX, service-b.example, Direct
            IP-CIDR, 192.168.0.0/16, Direct
            IP-CIDR, 10.0.0.0/8, Direct
            IP-CIDR, 172.16.0.0/12, Direct
            IP-CIDR, 127.0.0.0/8, Direct
            EXTERNAL, site:SITE-DATA-FILE-PATH:cn, Direct
            EXTERNAL, mmdb:GEO-MMDB-FILE-PATH:cn, Direct
            FINAL, MyServer
        """.trimIndent()
    }

    val leafConfig: String?
        get() {
            // Returns null only when the server list is empty; otherwise reading this property may
            // pick and save a server through getSelectedServer.
            val server = getSelectedServer() ?: return null

            // Built before the template so that the MyServer line holds the complete proxy string
            // for the chosen server.
            val proxyConfig = createProxyConfig(server)
            return """
            [General]
            loglevel = error
            dns-server = ${ getDnsServers() }
            tun-fd = REPLACE-ME-WITH-THE-FD
            routing-domain-resolve = true
            [Proxy]
            Direct = direct
            MyServer = $proxyConfig
            [Rule]
            ${ createRoutingRules() }
            """.trimIndent()
        }

    // サンプル設定
    val demoLeafConfig: String
        get() {
            // Fixed text that reads no stored data, unlike leafConfig; its FINAL rule names the
            // Proxy entry that this text defines itself.
            return """
                [General]
                loglevel = trace
                always-real-ip = tracker, apple.com
                dns-server = 8.8.8.8, 1.1.1.1
                tun-fd = REPLACE-ME-WITH-THE-FD
                routing-domain-resolve = false
                [Proxy]
                Direct = direct
                Proxy = trojan, xxxxx, xxx, password=xxxxx, sni=xxxxxx
                [Rule]
                IP-CIDR, 192.168.0.0/16, Direct
                IP-CIDR, 10.0.0.0/8, Direct
                IP-CIDR, 172.16.0.0/12, Direct
                IP-CIDR, 127.0.0.0/8, Direct
                DOMAIN, who.is, Direct
                #EXTERNAL, mmdb:cn, Direct
                EXTERNAL, site:SITE-DATA-FILE-PATH:cn, Direct
                EXTERNAL, mmdb:GEO-MMDB-FILE-PATH:cn, Direct
                FINAL, Proxy
            """.trimIndent()
        }
}
