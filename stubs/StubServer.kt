// Stand-in for the app's backend (https://api1.example/api/client/v1/) and its DNS-over-HTTPS
// resolver (https://resolver.example/dns-query), which can't be had here. One HTTPS server on
// 127.0.0.1:443 serves both, with the key that aapt.sh makes (target/stub-server.p12). It answers
// from the request and a data file (stubs/data.json): accounts, servers and hot articles.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.xbill.DNS.ARecord
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/**
 * Runs one HTTPS server on the loopback address, with the key and certificate loaded from a PKCS12
 * file, and sends DNS-over-HTTPS queries and client API calls through handle, which turns any
 * ApiError into a JSON body holding its code and message. The three maps hold all state between
 * requests and live only in memory. A client must call login first: it issues a bearer token and a
 * peer per user name and device. Check, connection and hot-article calls then need that token, a
 * connection also needs that peer, and DELETE removes only a connection that belongs to the
 * caller.
 */
class StubServer(private val dataFile: File, keyStore: File, port: Int = 443) {

    class ApiError(val status: Int, val code: Int, message: String) : Exception(message)

    data class Connection(val uid: String, val username: String, val peer: String, val server: String)

    private val gson = Gson()
    private val tokens = ConcurrentHashMap<String, String>()      // token -> username
    private val peers = ConcurrentHashMap<String, String>()       // username + device -> peer
    val connections = ConcurrentHashMap<String, Connection>()     // uid -> connection
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStore).use { store.load(it, PASSWORD) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, PASSWORD)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/dns-query") { exchange -> handle(exchange) { dnsQuery(exchange) } }
        server.createContext(API) { exchange -> handle(exchange) { api(exchange) } }
        server.start()
    }

    fun stop() = server.stop(0)

    // The data file is read on each request, so a change to it shows at once.
    private fun data(): JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject

    private class Reply(val status: Int, val type: String, val body: ByteArray)

    private fun handle(exchange: HttpExchange, answer: () -> Reply) {
        val reply = try {
            answer()
        } catch (e: ApiError) {
            Reply(e.status, JSON, gson.toJson(mapOf("code" to e.code, "message" to e.message)).toByteArray())
        }
        if (exchange.requestURI.path.startsWith(API)) {
            System.err.println("(stub server) ${exchange.requestMethod} ${exchange.requestURI.path} -> ${reply.status}")
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    // RFC 8484 GET: every A query is answered with 127.0.0.1, AAAA with no address
    private fun dnsQuery(exchange: HttpExchange): Reply {
        // Only the GET form of RFC 8484 is served. A POST query, which the standard also allows,
        // carries no query string, so it gets no DNS answer here.
        val dns = exchange.requestURI.rawQuery.split("&").first { it.startsWith("dns=") }.substring(4)
        val query = Message(Base64.getUrlDecoder().decode(dns))
        val reply = Message(query.header.id)
        reply.header.setFlag(Flags.QR.toInt())
        reply.header.setFlag(Flags.RD.toInt())
        reply.header.setFlag(Flags.RA.toInt())
        val question = query.question
        reply.addRecord(question, Section.QUESTION)
        if (question.type == Type.A) {
            reply.addRecord(ARecord(question.name, DClass.IN, 60, InetAddress.getByName("127.0.0.1")), Section.ANSWER)
        }
        return Reply(200, "application/dns-message", reply.toWire())
    }

    private fun api(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.removePrefix(API)
        val body = exchange.requestBody.readBytes().decodeToString()
        val request = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
        val data = data()
        val answer: Any = when {
            exchange.requestMethod == "POST" && path == "login" -> login(data, request)
            exchange.requestMethod == "POST" && path == "check" -> account(data, exchange).let { userResult(data, it) }
            exchange.requestMethod == "POST" && path == "connection" -> connect(data, account(data, exchange), request)
            exchange.requestMethod == "DELETE" && path.startsWith("connection/") ->
                disconnect(account(data, exchange), path.removePrefix("connection/"))
            exchange.requestMethod == "GET" && path.startsWith("news/hot/") ->
                account(data, exchange).let { hotArticle(data, path.removePrefix("news/hot/")) }
            else -> throw ApiError(404, 404, "no such call: ${exchange.requestMethod} $path")
        }
        // A removed connection is answered 204 No Content, with no body.
        if (answer == Unit) return Reply(204, JSON, ByteArray(0))
        return Reply(200, JSON, gson.toJson(answer).toByteArray())
    }

    private fun accountNamed(data: JsonObject, username: String): JsonObject? =
        data.getAsJsonArray("accounts").map { it.asJsonObject }.firstOrNull { it["username"].asString == username }

    private fun checkNotExpired(account: JsonObject) {
        if (OffsetDateTime.parse(account["expired_at"].asString).isBefore(OffsetDateTime.now())) {
            throw ApiError(403, 4002, "account has expired")
        }
    }

    // The account of the request's bearer token
    private fun account(data: JsonObject, exchange: HttpExchange): JsonObject {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") ?: ""
        val account = tokens[token]?.let { accountNamed(data, it) } ?: throw ApiError(401, 4001, "not signed in")
        checkNotExpired(account)
        return account
    }

    private fun userResult(data: JsonObject, account: JsonObject) = JsonObject().apply {
        addProperty("plan", account["plan"].asString)
        addProperty("ss_method", data["ss_method"].asString)
        addProperty("expired_at", account["expired_at"].asString)
        add("servers", data.getAsJsonArray("servers"))
    }

    private fun login(data: JsonObject, request: JsonObject): JsonObject {
        val username = request["username"]?.asString ?: ""
        val account = accountNamed(data, username)
        if (account == null || account["password"].asString != request["password"]?.asString) {
            throw ApiError(401, 4001, "wrong user name or password")
        }
        checkNotExpired(account)
        val token = UUID.randomUUID().toString()
        tokens[token] = username
        val peer = peers.getOrPut(username + "/" + request["device_uid"]?.asString) { "peer-" + UUID.randomUUID() }
        return userResult(data, account).apply {
            addProperty("token", token)
            addProperty("peer", peer)
        }
    }

    private fun connect(data: JsonObject, account: JsonObject, request: JsonObject): JsonObject {
        val username = account["username"].asString
        val peer = request["peer"]?.asString ?: ""
        if (peers.entries.none { it.value == peer && it.key.startsWith("$username/") }) {
            throw ApiError(401, 4001, "unknown peer")
        }
        val server = (data.getAsJsonArray("servers") ?: JsonArray()).map { it.asJsonObject }
            .firstOrNull { it["uid"].asString == request["server"]?.asString }
        if (server == null || !server["available"].asBoolean) {
            throw ApiError(400, 4102, "this server is unavailable")
        }
        if (connections.values.count { it.username == username } >= account["max_connections"].asInt) {
            throw ApiError(403, 4005, "simultaneous connection limit reached")
        }
        val connection = Connection(UUID.randomUUID().toString(), username, peer, server["uid"].asString)
        connections[connection.uid] = connection
        return JsonObject().apply {
            addProperty("uid", connection.uid)
            addProperty("port", server["port"].asString.toInt())
            addProperty("public_key", server["pubkey"].asString)
            addProperty("user_country_code", account["country"].asString)
        }
    }

    private fun disconnect(account: JsonObject, uid: String) {
        val connection = connections[uid]
        if (connection == null || connection.username != account["username"].asString) {
            throw ApiError(404, 404, "no such connection")
        }
        connections.remove(uid)
    }

    private fun hotArticle(data: JsonObject, product: String): JsonObject =
        (data.getAsJsonArray("hot_articles") ?: JsonArray()).map { it.asJsonObject }
            .firstOrNull { it["product"].asString == product } ?: throw ApiError(404, 404, "no hot article")

    companion object {
        const val API = "/api/client/v1/"
        private const val JSON = "application/json"
        private val PASSWORD = "changeit".toCharArray()
    }
}
