// Stand-in for the app's own HTTP backend, used by the tests and the start command. It is not the
// real server: one JDK HttpServer on 127.0.0.1 with an in-memory store, serving the paths of the
// app's Retrofit interfaces, the SSE stream and the upload and media URLs it hands out.
package stub.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * A business failure. The app reads these from an HTTP 200 envelope with code 0 and a data object
 * holding error and msg (for example error 3 is "quota used up" for pull and refill).
 */
class Fail(val error: Int, override val message: String, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(message)

/** No or unknown token: answered with HTTP 401. */
class Unauthorized : RuntimeException("请先登录")

/** Marks a reply that the handler has written itself (stream, bytes). */
object Written

enum class Auth { NONE, USER, OPTIONAL }

class Route(val method: String, val parts: List<String>, val auth: Auth, val handler: Call.() -> Any?)

/** One request as the handlers see it: body fields, query, path parameters and the caller. */
class Call(
    val server: Server,
    val exchange: HttpExchange,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val raw: ByteArray,
) {
    val store: Store get() = server.store
    var user: User? = null
    var token: String? = null
    val me: User get() = user ?: throw Unauthorized()

    val json: JsonObject by lazy {
        val text = raw.toString(Charsets.UTF_8).trim()
        if (text.startsWith("{")) runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: JsonObject()
        else JsonObject()
    }

    private fun element(name: String): JsonElement? = json.get(name)?.takeIf { !it.isJsonNull }

    fun str(name: String): String? {
        val value = element(name)
        if (value != null && value.isJsonPrimitive) return value.asString
        return query[name] ?: params[name]
    }

    fun text(name: String): String = str(name)?.trim().orEmpty()

    fun req(name: String): String = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: throw Fail(1, "缺少参数 $name")

    fun int(name: String, default: Int): Int = str(name)?.toDoubleOrNull()?.toInt() ?: default

    fun long(name: String): Long? = str(name)?.toDoubleOrNull()?.toLong()

    fun bool(name: String): Boolean? = when (str(name)?.lowercase()) {
        "true", "1" -> true
        "false", "0" -> false
        else -> null
    }

    fun strings(name: String): List<String> {
        val value = element(name) ?: return emptyList()
        return if (value.isJsonArray) value.asJsonArray.filter { !it.isJsonNull }.map { it.asString } else listOf(value.asString)
    }

    fun obj(name: String): JsonObject? = element(name)?.takeIf { it.isJsonObject }?.asJsonObject

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
}

/**
 * The HTTP side: routing, the envelope, auth, the SSE stream, signed uploads and media reads. All
 * handlers run under the store's lock, one at a time.
 */
class Server(val store: Store, val log: (String) -> Unit, private val pingSeconds: Long) {
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null
    private var pinger: ScheduledExecutorService? = null
    private val streams = ConcurrentHashMap<String, CopyOnWriteArrayList<OutputStream>>()
    private val sender = Executors.newSingleThreadExecutor { Thread(it, "stand-in-sse").apply { isDaemon = true } }
    var baseUrl = ""
        private set

    fun get(path: String, auth: Auth = Auth.USER, handler: Call.() -> Any?) = add("GET", path, auth, handler)
    fun post(path: String, auth: Auth = Auth.USER, handler: Call.() -> Any?) = add("POST", path, auth, handler)
    fun put(path: String, auth: Auth = Auth.NONE, handler: Call.() -> Any?) = add("PUT", path, auth, handler)

    private fun add(method: String, path: String, auth: Auth, handler: Call.() -> Any?) {
        routes += Route(method, path.trim('/').split('/'), auth, handler)
    }

    fun start(port: Int): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 64)
        val executor = Executors.newCachedThreadPool { Thread(it, "stand-in-http").apply { isDaemon = true } }
        server.executor = executor
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        http = server
        pool = executor
        baseUrl = "http://127.0.0.1:${server.address.port}/"
        store.baseUrl = baseUrl
        pinger = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in-ping").apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({ pingAll() }, pingSeconds, pingSeconds, TimeUnit.SECONDS)
        }
        return baseUrl
    }

    fun stop() {
        pinger?.shutdownNow()
        streams.values.flatten().forEach { runCatching { it.close() } }
        streams.clear()
        http?.stop(0)
        pool?.shutdownNow()
        http = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath.trim('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        try {
            val raw = exchange.requestBody.readBytes()
            val parts = path.split('/')
            val found = routes.firstNotNullOfOrNull { route -> match(route, method, parts)?.let { route to it } }
            if (found == null) {
                log("$method /$path -> 404")
                reply(exchange, 404, mapOf("code" to 404, "msg" to "not found", "error" to "not_found"))
                return
            }
            val (route, params) = found
            val call = Call(this, exchange, path, params, query, raw)
            val result = synchronized(store) {
                authenticate(call, route.auth)
                call.(route.handler)()
            }
            if (result === Written) return
            log("$method /$path -> ok")
            reply(exchange, 200, envelope(result))
        } catch (e: Unauthorized) {
            log("$method /$path -> 401")
            reply(exchange, 401, mapOf("code" to 401, "msg" to (e.message ?: ""), "error" to "unauthorized"))
        } catch (e: Fail) {
            log("$method /$path -> error ${e.error}: ${e.message}")
            val data = linkedMapOf<String, Any?>("error" to e.error, "msg" to e.message)
            data.putAll(e.extra)
            reply(exchange, 200, mapOf("code" to 0, "msg" to e.message, "data" to data))
        } catch (e: Exception) {
            log("$method /$path -> 500 $e")
            runCatching { reply(exchange, 500, mapOf("code" to 500, "msg" to (e.message ?: e.toString()))) }
        }
    }

    private fun match(route: Route, method: String, parts: List<String>): Map<String, String>? {
        if (route.method != method || route.parts.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        for ((pattern, part) in route.parts.zip(parts)) {
            if (pattern.startsWith("{")) params[pattern.trim('{', '}')] = URLDecoder.decode(part, "UTF-8")
            else if (pattern != part) return null
        }
        return params
    }

    private fun authenticate(call: Call, auth: Auth) {
        if (auth == Auth.NONE) return
        val header = call.header("Authorization")?.trim().orEmpty()
        val token = header.substringAfter(' ', header).trim()
        val user = store.sessions[token]?.let { store.users[it] }
        if (user != null) {
            call.user = user
            call.token = token
        } else if (auth == Auth.USER) {
            throw Unauthorized()
        }
    }

    /** Wraps a handler's data the way the app reads it: code 0, and error 0 inside data. */
    private fun envelope(result: Any?): Map<String, Any?> {
        val data: Any? = when (result) {
            is Map<*, *> -> linkedMapOf<Any?, Any?>("error" to 0, "msg" to "ok").apply { putAll(result) }
            null, Unit -> mapOf("error" to 0, "msg" to "ok")
            else -> result
        }
        return mapOf("code" to 0, "msg" to "ok", "data" to data)
    }

    fun reply(exchange: HttpExchange, status: Int, body: Any) {
        bytes(exchange, status, gson.toJson(body).toByteArray(), "application/json; charset=utf-8")
    }

    fun bytes(exchange: HttpExchange, status: Int, body: ByteArray, contentType: String) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    // ── SSE ─────────────────────────────────────────────────────────────

    /** Keeps the exchange open as an event stream for the caller; events follow as the store changes. */
    fun openStream(call: Call): Any {
        val exchange = call.exchange
        exchange.responseHeaders.set("Content-Type", "text/event-stream")
        exchange.responseHeaders.set("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        streams.getOrPut(call.me.oid) { CopyOnWriteArrayList() } += out
        log("sse open ${call.me.oid}")
        sender.execute { write(call.me.oid, out, event("ping", emptyMap())) }
        return Written
    }

    /** Queues one event for every open stream of the user. */
    fun push(userOid: String, type: String, data: Map<String, Any?>) {
        log("sse -> $userOid $type ${gson.toJson(data)}")
        val frame = event(type, data)
        sender.execute { streams[userOid].orEmpty().forEach { write(userOid, it, frame) } }
    }

    fun streamCount(userOid: String): Int = streams[userOid]?.size ?: 0

    /** Ends every open stream of the user, as a logout does. */
    fun endStreams(userOid: String) {
        sender.execute { streams.remove(userOid)?.forEach { runCatching { it.close() } } }
        log("sse ended $userOid")
    }

    private fun pingAll() {
        val frame = event("ping", emptyMap())
        sender.execute { streams.forEach { (oid, outs) -> outs.forEach { write(oid, it, frame) } } }
    }

    private fun event(type: String, data: Map<String, Any?>): ByteArray =
        ("data: " + gson.toJson(mapOf("event_type" to type, "data" to data)) + "\n\n").toByteArray()

    private fun write(userOid: String, out: OutputStream, frame: ByteArray) {
        try {
            out.write(frame)
            out.flush()
        } catch (e: Exception) {
            streams[userOid]?.remove(out)
            runCatching { out.close() }
            log("sse closed $userOid")
        }
    }
}
