// Stand-in for the app's own HTTP backend, used by the tests and the start command; it is not the
// real server. The app reaches it through the system property "next.server" (NetworkModule's API,
// file and SSE base URLs all become this server's base URL).
package stub.backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.junit.rules.ExternalResource

/**
 * The backend stand-in: start() binds 127.0.0.1 on a free port and returns the base URL. Sign-in
 * codes are only written to [log]; orders stay unpaid and nobody is Pro until a test calls
 * [markOrderPaid] or [grantPro].
 */
class BackendStandIn(pingSeconds: Long = 15) : ExternalResource() {
    companion object {
        /** The setting the app reads for its API, file and SSE base URLs. */
        const val PROPERTY = "next.server"
    }


    val store = Store()
    private val lines = CopyOnWriteArrayList<String>()
    private val server = Server(store, ::record, pingSeconds)

    /** Every line the stand-in wrote: requests, codes, SSE events, uploads, orders. */
    val log: List<String> get() = lines

    val baseUrl: String get() = server.baseUrl

    init {
        server.authRoutes()
        server.mediaRoutes()
        server.diaryRoutes()
        server.chatRoutes()
        server.commerceRoutes()
        server.feedbackRoutes()
        server.importRoutes()
        server.get("api/v1/stream/") { server.openStream(this) }
        seed()
    }

    /**
     * Binds 127.0.0.1 (port 0 picks a free one), sets the system property [PROPERTY] to the base
     * URL for the app, and returns that URL.
     */
    fun start(port: Int = 0): String {
        val url = server.start(port)
        System.setProperty(PROPERTY, url)
        record("stand-in backend on $url")
        return url
    }

    fun stop() {
        server.stop()
        if (System.getProperty(PROPERTY) == baseUrl) System.clearProperty(PROPERTY)
    }

    /** As a test's class rule: up before the application exists, which builds its APIs against it. */
    override fun before() {
        start()
    }

    override fun after() = stop()

    private fun record(line: String) {
        lines += line
        println("[backend] $line")
    }

    /** The last sign-in code the stand-in wrote for this phone, as a test reads it from the log. */
    fun lastCode(phone: String): String? {
        val prefix = "code for ${normalizePhone(phone)}: "
        return lines.lastOrNull { it.startsWith(prefix) }?.removePrefix(prefix)
    }

    class Account(val oid: String, val token: String)

    /** Creates an active account directly (no code), with a session token for acting as this user. */
    fun createUser(phone: String, password: String, name: String, gender: String = "U"): Account = synchronized(store) {
        val normalized = normalizePhone(phone)
        require(store.userByPhone(normalized) == null) { "phone $normalized is taken" }
        val user = User(newOid(), normalized)
        user.name = name
        user.gender = gender
        user.setPassword(password)
        user.status = "active"
        user.onboarding["stage"] = "done"
        store.users[user.oid] = user
        record("user ${user.oid} created for $normalized")
        Account(user.oid, store.newSession(user))
    }

    /** Marks an order paid and delivers it (membership days, resources or a gift). */
    fun markOrderPaid(orderOid: String) = synchronized(store) {
        val order = store.orders[orderOid] ?: error("no order $orderOid")
        server.payOrder(order)
        record("order $orderOid paid")
    }

    fun grantPro(userOid: String, days: Int = 30) = synchronized(store) {
        val user = store.users[userOid] ?: error("no user $userOid")
        store.grantPro(user, days * 1440, "GRANT", null, "测试赠送", null)
        record("pro for $userOid until ${user.proUntil}")
    }

    /** Sends a text message from one user to another, as the sender's client would; returns the message oid. */
    fun sendMessageAs(fromOid: String, toOid: String, text: String): String = synchronized(store) {
        val chat = store.chatBetween(fromOid, toOid) ?: error("no chat")
        server.deliver(chat, fromOid, "text", text, null, null).oid
    }

    /** Any call as any user, through HTTP like the app: returns the parsed reply (the envelope). */
    fun request(token: String?, method: String, path: String, body: Map<String, Any?>? = null): JsonObject {
        val connection = URL(baseUrl + path.trimStart('/')).openConnection() as HttpURLConnection
        connection.requestMethod = method
        token?.let { connection.setRequestProperty("Authorization", "token $it") }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(server.gson.toJson(body).toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return JsonParser.parseString(stream.bufferedReader().readText()).asJsonObject
    }

    fun openStreams(userOid: String): Int = server.streamCount(userOid)

    /** The team answers the ticket numbered [ticketNo] with [reply] and asks the user whether it is resolved. */
    fun resolveTicket(ticketNo: String, reply: String) = synchronized(store) {
        server.resolveTicket(store.tickets.values.first { it.ticketNo == ticketNo }, reply)
        record("ticket $ticketNo answered")
    }

    private fun seed() {
        store.products += defaultProducts()
        val colors = listOf(0xFFFF3269.toInt(), 0xFFFCE883.toInt(), 0xFF87CEEB.toInt(), 0xFF9CAD98.toInt())
        val titles = listOf("抱抱", "加油", "晚安", "开心")
        val oids = colors.map { color ->
            val oid = newOid()
            val png = solidPng(64, color)
            store.blobs[oid] = Blob(png, "image/png")
            store.stickers[oid] = Sticker(oid, "media/$oid", 64, 64, png.size, "pack", packOid = "pack_daily")
            oid
        }
        store.stickerPacks += StickerPack("pack_daily", titles.joinToString(" "), "moment_reply", oids)
        store.proposals += Proposal(newOid(), "动态支持语音", "想用说话的方式记录心情", "打字太慢，有些情绪说出来更自然", "动态编辑页增加语音录制", "所有写动态的用户")
            .apply { betaAvailable = true }
        store.proposals += Proposal(newOid(), "同频结果按时间排序", "想先看到最新的同频", "现在的顺序不好找到刚匹配的人", "同频列表增加排序选项", "经常查看同频的用户")
    }
}

/** A plain single-colour PNG, used for the seeded sticker pack. */
fun solidPng(size: Int, argb: Int): ByteArray {
    fun chunk(type: String, data: ByteArray): ByteArray {
        val body = type.toByteArray() + data
        val crc = CRC32().apply { update(body) }
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            writeInt(data.size)
            write(body)
            writeInt(crc.value.toInt())
        }
        return out.toByteArray()
    }
    val header = ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(6).put(0).put(0).put(0).array()
    val pixels = ByteArrayOutputStream()
    DeflaterOutputStream(pixels).use { out ->
        val row = ByteArray(1 + size * 4)
        for (x in 0 until size) {
            row[1 + x * 4] = (argb shr 16).toByte()
            row[2 + x * 4] = (argb shr 8).toByte()
            row[3 + x * 4] = argb.toByte()
            row[4 + x * 4] = (argb ushr 24).toByte()
        }
        repeat(size) { out.write(row) }
    }
    val signature = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
    return signature + chunk("IHDR", header) + chunk("IDAT", pixels.toByteArray()) + chunk("IEND", ByteArray(0))
}

/** Runs the stand-in on its own until the process ends. */
fun main() {
    val backend = BackendStandIn()
    println(backend.start())
    Thread.currentThread().join()
}
