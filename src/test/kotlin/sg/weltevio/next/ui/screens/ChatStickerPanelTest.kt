package sg.weltevio.next.ui.screens

import android.Manifest
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The composer's sticker panel. Its toasts follow replies, and a reply's thread has no looper for
 * them, so the screen's effects run on the main thread (its sticker flow touches no Room query).
 */
@OptIn(ExperimentalTestApi::class)
class ChatStickerPanelTest : ChatComposerScreen(Dispatchers.Main) {
    @Test
    fun aStickerIsSentCollectedUploadedAndDeleted() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        compose.onNodeWithTag("chat_sticker_toggle").performClick()
        compose.waitUntilShown(hasText("抱抱 加油 晚安 开心"), 10_000)
        compose.onNodeWithText("抱抱 加油 晚安 开心").performClick()
        compose.onAllNodes(hasTestTag("sticker_item")).onFirst().performClick()
        compose.waitOnMainLooper(10_000) { peerMessages().any { it.getAsJsonObject("payload")?.has("sticker_oid") == true } }
        val stickerOid = peerMessages().single().getAsJsonObject("payload").get("sticker_oid").asString

        // Collected from the sent message into the favourites.
        compose.waitUntilDoesNotExist(hasText("发送中"), 10_000)
        longPress(compose.onAllNodes(hasTestTag("message_bubble")).onFirst())
        compose.onNodeWithText("表情库").performClick()
        compose.waitOnMainLooper(10_000) { favorites() == listOf(stickerOid) }

        // One more from the album through the favourites' upload tile.
        compose.onNodeWithText("收藏").performClick()
        compose.onNodeWithContentDescription("上传表情").performClick()
        pick(Intent(), picture("sticker"))
        compose.waitOnMainLooper(10_000) { favorites().size == 2 }
        compose.waitOnMainLooper(10_000) { ShadowToast.getTextOfLatestToast() == "已添加 1 张表情" }

        // The collected one deleted by a long press in the favourites.
        compose.waitOnMainLooper(10_000) { compose.onAllNodes(hasTestTag("sticker_item")).fetchSemanticsNodes().size == 2 }
        longPress(compose.onAllNodes(hasTestTag("sticker_item"))[1])
        compose.onNodeWithText("删除").performClick()
        compose.waitOnMainLooper(10_000) { favorites().size == 1 && stickerOid !in favorites() }
        compose.waitOnMainLooper(10_000) { compose.onAllNodes(hasTestTag("sticker_item")).fetchSemanticsNodes().size == 1 }
    }

    /** A long press: on the main thread the screen times it by the looper's clock, which the press holds down. */
    private fun longPress(node: SemanticsNodeInteraction) {
        node.performTouchInput { down(center) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        node.performTouchInput { up() }
    }
}
