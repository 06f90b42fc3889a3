/*
 * Each test renders the picker for a user with or without the frame entitlement and taps the first
 * playful frame. It then taps the action button under the label its case shows and returns what
 * onApply received and how often onRequirePro fired. A separate test checks that an id outside the
 * offered lists still resolves.
 */
package sg.weltevio.next.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sg.weltevio.next.domain.model.User

/** Avatar frames are for users with the frame entitlement; others are sent to the Pro page. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h891dp")
class AvatarFrameLockTest {
    @get:Rule
    val compose = createComposeRule()

    /**
     * Only canUseAvatarFrames varies between the two users.
     */
    private fun user(canUseFrames: Boolean) = User(
        oid = "u1", name = "小鲸", gender = "f", phoneE164 = "+8613800000000", friends = 0,
        canUseAvatarFrames = canUseFrames,
    )

    private fun pickFirstFrame(canUseFrames: Boolean, button: String): Pair<List<String?>, Int> {
        val applied = mutableListOf<String?>()
        var proRequests = 0
        compose.setContent {
            AvatarFramePickerScreen(
                user = user(canUseFrames), isSaving = false, onDismiss = {},
                onApply = { applied += it }, onRequirePro = { proRequests++ },
            )
        }
        // The same lookup the entitled test compares against, so both use the same frame.
        val first = AvatarFrameCatalog.inCategory(AvatarFrameCategory.PLAYFUL).first()
        compose.onNodeWithText(first.name).performClick()
        compose.onNodeWithText(button).performClick()
        compose.waitForIdle()
        return applied to proRequests
    }

    @Test
    fun nonProUser_pickingAFrame_isSentToPro_andNothingIsApplied() {
        val (applied, proRequests) = pickFirstFrame(canUseFrames = false, button = "解锁后使用所选头像框")
        assertEquals(emptyList<String?>(), applied)
        assertEquals(1, proRequests)
    }

    @Test
    fun entitledUser_appliesThePickedFrame() {
        val (applied, proRequests) = pickFirstFrame(canUseFrames = true, button = "应用头像框")
        assertEquals(listOf(AvatarFrameCatalog.inCategory(AvatarFrameCategory.PLAYFUL).first().id), applied)
        assertEquals(0, proRequests)
    }

    @Test
    fun legacyFramesResolveById_butAreNotOffered() {
        val legacy = AvatarFrameCatalog.find("segment_02_paper_moon_segment")
        assertEquals(AvatarFrameCategory.COLLECTION, legacy?.category)
        // The legacy frame resolves by id yet is missing from its category's list, and an unknown
        // id resolves to null.
        assertEquals(false, AvatarFrameCatalog.inCategory(AvatarFrameCategory.COLLECTION).any { it.id == legacy?.id })
        assertEquals(null, AvatarFrameCatalog.find("no_such_frame"))
    }
}
