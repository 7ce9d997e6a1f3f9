// Stand-in for the app's backend server, which can't be had here: a small HTTP server on this
// machine (127.0.0.1, at the port of the app's api_base_url setting) serving the endpoints the app
// calls. Its state lives in memory, seeded from stubs/backend/seed.json; every reply is computed
// from the request and that state. The start command and the tests start it.
package backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.Executors

/** A refused request: the reply carries the status and {"message": ...}. */
class ApiError(val status: Int, message: String) : Exception(message)

/** One request: its path parameters, query, JSON body and the user its access token belongs to. */
class Request(val params: List<String>, val query: Map<String, String>, val body: JsonObject, private val userId: Int?, val host: String = "") {
    /** The signed-in user; a request without a valid access token is refused with 401. */
    val user: Int get() = userId ?: throw ApiError(401, "Your session has expired")

    fun int(name: String): Int? = query[name]?.toIntOrNull() ?: body.get(name)?.takeUnless { it.isJsonNull }?.asInt
}

private class Route(val method: String, val path: Regex, val handle: (Request) -> Any?)

object Backend {
    private var server: HttpServer? = null
    private val routes = mutableListOf<Route>()
    private val seedFile = File("stubs/backend/seed.json")

    /** The state, fresh from the seed file after reset(). */
    lateinit var seed: JsonObject
        private set
    private val accessTokens = HashMap<String, Pair<Int, Long>>()
    private val resets = mutableListOf<() -> Unit>()

    /** Starts the server once (later calls reset its state). */
    @Synchronized
    fun start(port: Int) {
        if (server == null) {
            Accounts.register()
            Auth.register()
            Contacts.register()
            Resources.register()
            Courses.register()
            Performance.register()
            Overview.register()
            server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { exchange -> reply(exchange) }
                executor = Executors.newCachedThreadPool()
                start()
            }
        }
        reset()
    }

    @Synchronized
    fun reset() {
        seed = JsonParser.parseString(seedFile.readText()).asJsonObject
        accessTokens.clear()
        resets.forEach { it() }
    }

    fun onReset(action: () -> Unit) {
        resets.add(action)
    }

    fun route(method: String, path: String, handle: (Request) -> Any?) {
        routes.add(Route(method, Regex(path), handle))
    }

    /** A new access token for the user, valid for an hour. */
    @Synchronized
    fun issueAccessToken(userId: Int): JsonObject {
        val token = UUID.randomUUID().toString()
        val expiry = System.currentTimeMillis() + 3_600_000
        accessTokens[token] = userId to expiry
        return JsonObject().apply { addProperty("token", token); addProperty("tokenExpiryTime", expiry) }
    }

    @Synchronized
    private fun userOf(token: String?): Int? =
        accessTokens[token]?.takeIf { it.second > System.currentTimeMillis() }?.first

    private fun reply(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.path.removePrefix("/")
            val matches = routes.filter { it.path.matches(path) }
            val route = matches.firstOrNull { it.method == exchange.requestMethod }
                ?: throw ApiError(if (matches.isEmpty()) 404 else 405, "No such endpoint")
            val text = exchange.requestBody.reader().readText()
            val request = Request(
                route.path.matchEntire(path)!!.groupValues.drop(1),
                exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                    it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                },
                if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject,
                userOf(exchange.requestHeaders.getFirst("Authorization")),
                exchange.requestHeaders.getFirst("Host").orEmpty()
            )
            synchronized(this) { 200 to route.handle(request) }
        } catch (e: ApiError) {
            e.status to JsonObject().apply { addProperty("message", e.message) }
        } catch (e: Exception) {
            400 to JsonObject().apply { addProperty("message", "Bad request: ${e.message}") }
        }
        val bytes = body as? ByteArray ?: Gson().toJson(body as? JsonElement ?: Gson().toJsonTree(body)).toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "application/octet-stream" else "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
