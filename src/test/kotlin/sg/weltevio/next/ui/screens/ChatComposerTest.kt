/*
 * Drives ChatDetailActivity's composer end to end against one BackendStandIn and checks what
 * reaches the server. ChatComposerScreen prepares each test: two fresh accounts, a login, an
 * opened chat and a launched activity. Afterwards it closes the activity and the SSE connection.
 * Its helpers answer the picker, serve a PNG through the shadow content resolver, and read
 * messages, stickers and orders back from the backend. ChatComposerTest passes
 * EmptyCoroutineContext as the effect context and sends a photo, a voice take and a gift.
 */
package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import org.robolectric.shadows.ShadowAudioRecord
import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.components.ImagePickerActivity
import stub.backend.BackendStandIn
import stub.backend.solidPng

/**
 * A chat that a signed-in user opens, against the backend stand-in, with the helpers its composer
 * tests share; each subclass chooses where the screen's effects resume.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp")
abstract class ChatComposerScreen(effectContext: CoroutineContext) {
    /**
     * The subclass's context decides where the screen's effects resume.
     */
    @get:Rule
    val compose = createEmptyComposeRule(effectContext)

    protected lateinit var app: NextApplication
    protected lateinit var me: BackendStandIn.Account
    protected lateinit var peer: BackendStandIn.Account
    protected lateinit var chatOid: String
    protected lateinit var scenario: ActivityScenario<ChatDetailActivity>

    @Before
    fun openChat() = runBlocking {
        // For example, a counter value of 1 gives "20000001", so the phones are 13920000001 and
        // 13720000001.
        val suffix = (20_000_000 + accounts.incrementAndGet()).toString()
        app = ApplicationProvider.getApplicationContext()
        me = backend.createUser("139$suffix", "password123", "小满")
        peer = backend.createUser("137$suffix", "password123", "阿远")
        app.authRepository.login("139$suffix", "password123").getOrThrow()
        // The chat must exist before launch, because the activity reads its oid from the extra.
        chatOid = app.chatRepository.openChat(peer.oid).getOrThrow().oid
        scenario = ActivityScenario.launch(Intent(app, ChatDetailActivity::class.java).putExtra("extra_chat_oid", chatOid))
        // The screen counts as ready once the input field is shown.
        compose.waitUntilShown(hasTestTag("chat_input"), 15_000)
    }

    @After
    fun close() {
        // Closes the activity before disconnecting the app-wide SSE manager, so no stream outlives
        // the test.
        scenario.close()
        app.sseManager.disconnect()
    }

    /** A picture the content resolver serves, as the album's would. */
    protected fun picture(name: String): LocalMedia {
        val uri = Uri.parse("content://picked.images/$name")
        // Maps the URI to a 32-pixel PNG, so the resolver can open it like an album image.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(solidPng(32, 0xFF87CEEB.toInt())))
        return LocalMedia(1L, uri, "$name.png", "image/png", 0L, 0L)
    }

    /** Answers the image picker the chat started with [media]. */
    protected fun pick(result: Intent, media: LocalMedia) = scenario.onActivity { activity ->
        val started = shadowOf(activity).nextStartedActivityForResult
        // The chat must have started the image picker before a result can be handed back for it.
        assertEquals(ImagePickerActivity::class.java.name, started.intent.component?.className)
        // The caller supplies the other extras; the picked media goes in as a one-item list.
        result.putParcelableArrayListExtra(ImagePickerActivity.EXTRA_RESULT_MEDIA, arrayListOf(media))
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
    }

    /** The chat's messages as the peer's client reads them from the stand-in. */
    protected fun peerMessages(): List<JsonObject> =
        backend.request(peer.token, "GET", "api/v1/chats/messages/?chat_oid=$chatOid")
            .getAsJsonObject("data").getAsJsonArray("messages").map { it.asJsonObject }

    protected fun favorites(): List<String> =
        backend.request(me.token, "POST", "api/v1/sticker/list/", emptyMap())
            .getAsJsonObject("data").getAsJsonArray("stickers").map { it.asJsonObject.get("oid").asString }

    protected fun orders(): List<JsonObject> =
        backend.request(me.token, "GET", "api/v1/payment-orders/")
            .getAsJsonObject("data").getAsJsonArray("orders").map { it.asJsonObject }

    companion object {
        // Started before any test builds the application, whose APIs read the stand-in's address.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        private val accounts = AtomicInteger()
    }
}

/** The composer's photo, voice and gift panels, with the screen's effects where the compose rule resumes them. */
@OptIn(ExperimentalTestApi::class)
class ChatComposerTest : ChatComposerScreen(EmptyCoroutineContext) {
    @Test
    fun aPhotoPickedFromTheMorePanelIsSent() {
        // Granted up front, so opening the album asks for nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        compose.onNodeWithTag("chat_more_toggle").performClick()
        compose.onNodeWithText("相册").performClick()
        pick(Intent().putExtra(ImagePickerActivity.EXTRA_ORIGINAL_SELECTED, false), picture("photo"))

        // Polls the peer's view of the chat until an image message arrives.
        compose.waitOnMainLooper(15_000) { peerMessages().any { it.get("type").asString == "image" } }
        val payload = peerMessages().single().getAsJsonObject("payload")
        // The sent image carries both a thumbnail and a preview path.
        assertTrue(payload.has("thumbnail_path") && payload.has("preview_path"))
        compose.waitUntilDoesNotExist(hasText("发送中"), 10_000)
    }

    @Test
    fun aHeldVoiceTakeIsSentAndPlaysFromTheServer() {
        // The account is made Pro before recording.
        backend.grantPro(me.oid)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The microphone stand-in delivers its 16 kHz samples in real time, as a device's would.
        val samples = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // At 16 kHz a millisecond holds 16 samples, so 1600 shorts take 100 ms, as on a
                // device.
                Thread.sleep(sizeInShorts / 16L)
                samples.addAndGet(sizeInShorts)
                return sizeInShorts
            }
        })
        compose.onNodeWithTag("chat_voice_toggle").performClick()
        compose.onNodeWithTag("chat_hold_to_record").performTouchInput { down(center) }
        compose.waitUntilShown(hasText("松开 发送"), 5_000)
        // 16000 samples are one second at 16 kHz, which is why the duration check below expects at
        // least 1000 ms.
        compose.waitOnMainLooper(10_000) { samples.get() >= 16_000 }
        compose.onNodeWithTag("chat_hold_to_record").performTouchInput { up() }

        compose.waitOnMainLooper(15_000) { peerMessages().any { it.get("type").asString == "voice" } }
        val voice = peerMessages().single().getAsJsonObject("payload")
        assertTrue(voice.get("duration_ms").asLong >= 1_000)
        compose.waitUntilDoesNotExist(hasText("发送中"), 10_000)

        // The sent bubble plays the server's copy.
        compose.onNode(hasText("″", substring = true)).performClick()
        // blobs is keyed by voice_oid, so these are the bytes the server stored for the take.
        val served = backend.store.blobs.getValue(voice.get("voice_oid").asString).bytes
        compose.waitOnMainLooper(10_000) {
            // Playing fetches the voice into this cache folder, and the file must match the
            // server's bytes exactly.
            File(app.cacheDir, "chat_voice_playback").listFiles().orEmpty().any { it.name.endsWith(".wav") && it.readBytes().contentEquals(served) }
        }
    }

    @Test
    fun aGiftStaysUnpaidUntilTheOrderIsPaidThenItsMessageOpensTheDetail() {
        app.sseManager.connect()
        // Waits until the backend sees an open stream for this account, so pushes after payment
        // can reach the app.
        compose.waitOnMainLooper(10_000) { backend.openStreams(me.oid) > 0 }
        compose.onNodeWithTag("chat_more_toggle").performClick()
        compose.onNodeWithText("礼物").performClick()
        compose.waitUntilShown(hasText("支付 ¥ 6"), 10_000)
        compose.onNodeWithText("支付 ¥ 6").performClick()
        compose.onNodeWithText("确认赠送 · ¥6").performClick()

        // The app cannot pay by itself: the gift order stays unpaid and no gift reaches the chat.
        compose.waitOnMainLooper(10_000) { orders().isNotEmpty() }
        val order = orders().single()
        // The order is a GIFT order and stays PENDING.
        assertEquals(listOf("GIFT", "PENDING"), listOf(order.get("purchase_mode").asString, order.get("status").asString))
        assertTrue(peerMessages().none { it.get("type").asString == "gift" })

        // Marking the order paid creates the gift message; the next line reads it without waiting.
        backend.markOrderPaid(order.get("oid").asString)
        val giftOid = peerMessages().single { it.get("type").asString == "gift" }.getAsJsonObject("payload").get("gift_oid").asString
        compose.waitUntilShown(hasText("你送给 阿远：拉一拉 10 次"), 15_000)
        compose.onNodeWithText("查看礼物").performClick()
        lateinit var detail: Intent
        // The detail start is only recorded, so its intent is taken from the shadow.
        scenario.onActivity { detail = shadowOf(it).nextStartedActivity }
        assertEquals(GiftDetailActivity::class.java.name, detail.component?.className)
        assertEquals(giftOid, detail.getStringExtra("extra_gift_oid"))
        // The detail, as the stand-in serves it, names the paid order.
        ActivityScenario.launch<GiftDetailActivity>(detail).use {
            // The detail shows the paid order's oid.
            compose.waitUntilShown(hasText(order.get("oid").asString), 10_000)
        }
    }
}
