/*
 * Runs chat sends and the event stream through the app's own repository and SSE manager against
 * one in-process backend, with a loopback HTTP proxy placed in front of it for the whole class.
 * The proxy counts every request to the chat send path in sendAttempts. While failingSends is
 * positive it decrements it and answers 503 without forwarding. Every other request is copied
 * upstream and its response streamed back. Before each test, signIn zeroes both counters and
 * creates two fresh accounts, so tests share the backend but never an account.
 */
package sg.weltevio.next.data.repository

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.Message
import stub.backend.BackendStandIn

/**
 * Chat sending and the SSE stream through ChatRepository and SSEManager as NextApplication builds
 * them, against the backend stand-in. A small pass-through proxy in front of the stand-in answers
 * chat sends with 503 while [failingSends] is above zero, which is how a flaky network reaches the
 * send queue.
 */
@RunWith(RobolectricTestRunner::class)
class ChatStandInTest {
    /**
     * Robolectric's application, set in signIn; its repositories and SSE manager are the objects
     * under test.
     */
    private lateinit var app: NextApplication
    /**
     * The chat partner; peerMessages reads the chat with this account's token, which shows what
     * the backend actually stored.
     */
    private lateinit var peer: BackendStandIn.Account

    @Before
    fun signIn() = runBlocking<Unit> {
        // The counters live in the companion object and outlive each test, so leftovers from the
        // previous test would skew the attempt counts.
        failingSends.set(0)
        sendAttempts.set(0)
        // A class-wide counter keeps phone numbers unique on the shared backend: the first test
        // gets 10_000_000 + 1, so the accounts are 13910000001 and 13710000001.
        val suffix = (10_000_000 + accounts.incrementAndGet()).toString()
        backend.createUser("139$suffix", "password123", "小满")
        peer = backend.createUser("137$suffix", "password123", "阿远")
        app = ApplicationProvider.getApplicationContext()
        app.authRepository.login("139$suffix", "password123").getOrThrow()
    }

    @Test
    fun aTextMessageIsSentAndCachedAsSent() = runBlocking<Unit> {
        val chat = app.chatRepository.openChat(friendOid = peer.oid).getOrThrow()
        val sent = app.chatRepository.enqueueChatMessage(chat.oid, optimistic(chat.ownerId, "你好")).getOrThrow()

        // A delivered send replaces the optimistic "local-" oid with the server's oid and clears
        // both the pending and failed flags.
        assertFalse(sent.oid.startsWith("local-") || sent.isPending || sent.isFailed)
        assertEquals(listOf("你好"), peerMessages(chat.oid))
        assertEquals(1, sendAttempts.get())
    }

    @Test
    fun aSendThatFailsOnceIsRetriedAndDeliveredOnce() = runBlocking<Unit> {
        val chat = app.chatRepository.openChat(friendOid = peer.oid).getOrThrow()
        // The proxy sees 1 > 0 on the first send and answers 503, leaving 0, then forwards the
        // second: two attempts and exactly one stored copy.
        failingSends.set(1)

        val sent = app.chatRepository.enqueueChatMessage(chat.oid, optimistic(chat.ownerId, "在吗")).getOrThrow()

        assertFalse(sent.isFailed)
        assertEquals(2, sendAttempts.get())
        assertEquals(listOf("在吗"), peerMessages(chat.oid))
    }

    @Test
    fun aSendThatKeepsFailingEndsFailedAndCanBeRetried() = runBlocking<Unit> {
        val chat = app.chatRepository.openChat(friendOid = peer.oid).getOrThrow()
        // Large enough that every retry in this phase is refused.
        failingSends.set(Int.MAX_VALUE)
        val message = optimistic(chat.ownerId, "晚安")

        val failed = app.chatRepository.enqueueChatMessage(chat.oid, message)

        assertEquals("发送失败，请点消息重试", failed.exceptionOrNull()?.message)
        // All the attempts the text retry policy allows reached the proxy, and none got through.
        assertEquals(ChatSendRetryPolicy.TEXT.maxAttempts, sendAttempts.get())
        val cached = app.database.cachedChatMessageDao().getMessage(chat.ownerId, chat.oid, message.clientMsgId!!)!!
        assertTrue(cached.isFailed && !cached.isPending)
        assertEquals(emptyList<String>(), peerMessages(chat.oid))

        // Tapping the failed message sends it again under the same client id.
        failingSends.set(0)
        // The copy carries isFailed = true and the same clientMsgId, which is how a tapped resend
        // looks to the repository.
        app.chatRepository.enqueueChatMessage(chat.oid, message.copy(isFailed = true)).getOrThrow()
        val resent = app.database.cachedChatMessageDao().getMessagesByChat(chat.ownerId, chat.oid)
        // The resend updated the failed row instead of adding a second one.
        assertEquals(1, resent.size)
        assertFalse(resent.single().isFailed)
        assertEquals(listOf("晚安"), peerMessages(chat.oid))
    }

    @Test
    fun aMessageFromThePeerArrivesOnTheStreamAsNewMsg() = runBlocking<Unit> {
        val chat = app.chatRepository.openChat(friendOid = peer.oid).getOrThrow()
        // UNDISPATCHED starts collecting at once, before connect, so a NEW_MSG emitted soon after
        // connecting is not missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) {
            app.sseManager.events.first { it.eventType == SSEEventType.NEW_MSG }
        }
        app.sseManager.connect()
        // Polls until the backend holds an open stream for the owner; a message sent earlier would
        // not reach this stream.
        withTimeout(10_000) { while (backend.openStreams(chat.ownerId) == 0) delay(20) }

        backend.sendMessageAs(peer.oid, chat.ownerId, "嗨")

        assertEquals(chat.oid, withTimeout(10_000) { event.await() }.data.get("chat_oid").asString)
        app.sseManager.disconnect()
    }

    /**
     * The oid is "local-" followed by the same random id that is passed as the client message id,
     * which the failure test later uses to find the cached row.
     */
    private fun optimistic(ownerId: String, text: String): Message {
        val clientMsgId = UUID.randomUUID().toString()
        return Message("local-$clientMsgId", ownerId, "text", text, null, clientMsgId, Date())
    }

    /** The chat's texts as the peer's own client reads them from the stand-in. */
    private fun peerMessages(chatOid: String): List<String> =
        backend.request(peer.token, "GET", "api/v1/chats/messages/?chat_oid=$chatOid")
            .getAsJsonObject("data").getAsJsonArray("messages")
            .map { it.asJsonObject.get("text").asString }

    /**
     * Shared by every test in the class: one backend, one proxy, and the counters the proxy and
     * tests both read.
     */
    companion object {
        private val backend = BackendStandIn()
        /**
         * Only a value above zero matters; after it reaches zero, later sends push it negative,
         * which still forwards.
         */
        private val failingSends = AtomicInteger()
        /**
         * Counts refused sends as well as forwarded ones.
         */
        private val sendAttempts = AtomicInteger()
        private val accounts = AtomicInteger()
        private lateinit var proxy: HttpServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            val upstream = backend.start()
            // Port 0 lets the system pick a free loopback port; proxy.address.port reads it back
            // later.
            proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            proxy.createContext("/") { exchange ->
                val path = exchange.requestURI.rawPath
                if (path == "/api/v1/chats/send/") {
                    sendAttempts.incrementAndGet()
                    // getAndDecrement returns the value before decrementing, so failingSends = 1
                    // refuses exactly one send.
                    if (failingSends.getAndDecrement() > 0) {
                        // A length of -1 sends the 503 with no body.
                        exchange.sendResponseHeaders(503, -1)
                        exchange.close()
                        return@createContext
                    }
                }
                val query = exchange.requestURI.rawQuery?.let { "?$it" }.orEmpty()
                // The path already starts with "/", so the upstream base loses its trailing slash
                // to avoid a double one.
                val connection = URL(upstream.trimEnd('/') + path + query).openConnection() as HttpURLConnection
                connection.requestMethod = exchange.requestMethod
                // Only the first value of each header is copied; Host and Accept-Encoding are not
                // copied.
                exchange.requestHeaders.forEach { (name, values) ->
                    if (name != null && !name.equals("Host", true) && !name.equals("Accept-Encoding", true)) {
                        connection.setRequestProperty(name, values.first())
                    }
                }
                val body = exchange.requestBody.readBytes()
                // doOutput is set only when a body exists, since HttpURLConnection would otherwise
                // turn a GET with an output stream into a POST.
                if (body.isNotEmpty()) {
                    connection.doOutput = true
                    connection.outputStream.use { it.write(body) }
                }
                // Reading responseCode sends the request. Statuses of 400 and above are read from
                // errorStream, which may be null, and then no body is written.
                val status = connection.responseCode
                connection.contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
                // Copied as it arrives, so the event stream passes through unbuffered.
                exchange.sendResponseHeaders(status, 0)
                exchange.responseBody.use { out ->
                    (if (status < 400) connection.inputStream else connection.errorStream)?.use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            out.write(buffer, 0, read)
                            out.flush()
                        }
                    }
                }
            }
            // HttpServer's default executor runs handlers on a single thread, so one open event
            // stream would hold back every other request; a cached pool gives each exchange its
            // own thread.
            proxy.executor = Executors.newCachedThreadPool()
            proxy.start()
            // Anything that takes its base URL from this property now goes through the proxy.
            System.setProperty(BackendStandIn.PROPERTY, "http://127.0.0.1:${proxy.address.port}/")
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() {
            proxy.stop(0)
            backend.stop()
            // Cleared so later classes do not reach a proxy that has stopped.
            System.clearProperty(BackendStandIn.PROPERTY)
        }
    }
}
