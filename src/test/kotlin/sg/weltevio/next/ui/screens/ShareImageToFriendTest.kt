/*
 * Sends a rendered share image to a friend through ShareImageToFriendActivity and checks that it
 * lands in that friend's chat as an image message. The test makes the two users friends through
 * the backend's HTTP endpoints, registers the image bytes with Robolectric's content resolver,
 * then launches the activity with the URI as both intent data and EXTRA_IMAGE_URI. Tapping the
 * friend must raise a toast naming them and finish the activity. The friend's chat list is read
 * only after the scenario is closed.
 */
package sg.weltevio.next.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonObject
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stub.backend.BackendStandIn
import stub.backend.solidPng

/** A rendered share image sent to a friend's chat ("发送给好友" in the share sheet). */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [sg.weltevio.next.ui.start.ReplyThreadToasts::class])
class ShareImageToFriendTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theImageIsSentToTheChosenFriendsChat() {
        val user = SignedInUser(backend, "13800005301")
        val friend = backend.createUser("13800005302", "password123", "阿远")
        // The user's own invite code. The friend sends the request with it, so the pending request
        // lands on the user's side.
        val code = data(backend.request(user.token, "POST", "api/v1/user/info/", emptyMap())).getAsJsonObject("user").get("invite_code").asString
        backend.request(friend.token, "POST", "api/v1/friends/request/by_code/", mapOf("invite_code" to code))
        // single() fails unless exactly one request is pending, the one just sent.
        val request = data(backend.request(user.token, "GET", "api/v1/friends/requests/")).getAsJsonArray("requests").single().asJsonObject
        backend.request(user.token, "POST", "api/v1/friends/request/${request.get("oid").asString}/action/", mapOf("action" to "accept"))
        // The rendered image, as the share sheet hands it over: data and extra, with a read grant.
        val image = Uri.parse("content://sg.weltevio.next.fileprovider/share/diary_share.png")
        // Robolectric serves these PNG bytes when the activity opens the content URI.
        shadowOf(user.app.contentResolver).registerInputStream(image, ByteArrayInputStream(solidPng(240, 0xFF87CEEB.toInt())))
        val intent = Intent(user.app, ShareImageToFriendActivity::class.java)
            .setDataAndType(image, "image/png")
            .putExtra(ShareImageToFriendActivity.EXTRA_IMAGE_URI, image.toString())

        ActivityScenario.launch<ShareImageToFriendActivity>(intent).use { scenario ->
            compose.waitUntilShown(hasText("阿远"), 10_000)
            compose.onNodeWithText("阿远").performClick()
            compose.waitOnMainLooper(15_000) { ShadowToast.getTextOfLatestToast() == "已发送给 阿远" }
            var finishing = false
            // The flag is read inside onActivity, on the activity's thread, and is checked outside
            // it.
            scenario.onActivity { finishing = it.isFinishing }
            assertTrue(finishing)
        }
        // Exactly one chat must exist for the friend, and its last message must be the image.
        val chat = data(backend.request(friend.token, "GET", "api/v1/chats/v2/")).getAsJsonArray("chats").single().asJsonObject
        assertEquals("image", chat.getAsJsonObject("last_message").get("type").asString)
    }

    private fun data(reply: JsonObject): JsonObject = reply.getAsJsonObject("data")

    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
    }
}
