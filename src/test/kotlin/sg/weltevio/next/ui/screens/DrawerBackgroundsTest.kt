/*
 * Drives the settings root page that SettingsPageActivity opens, with a backend shared by the
 * class and a fresh account for each test whose phone number comes from an atomic counter. Image
 * choices are answered by pickImage, which writes a solid PNG to the cache and returns it as the
 * ImagePickerActivity result. The home background also goes through the cropper's activity, which
 * is answered with the picked URI as its own crop. Outcomes are read straight from the backend's
 * user record, taken under the store's lock, while the main looper is pumped.
 */
package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.canhub.cropper.CropImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.components.ImagePickerActivity
import stub.backend.BackendStandIn
import stub.backend.solidPng

/** The settings drawer (the 我的 tab's settings button opens it): backgrounds and help. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DrawerBackgroundsTest {
    // The drawer's coroutines resume on the main thread, as on a device.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    /**
     * Reads the user record while holding the store's lock, so the read does not interleave with
     * other code that synchronizes on the same store.
     */
    private fun user(oid: String) = synchronized(backend.store) { backend.store.users.getValue(oid) }

    /** Answers the image picker that [scenario] opened with one picture. */
    private fun pickImage(scenario: ActivityScenario<*>, user: SignedInUser, color: Int) {
        // The colour is part of the file name, so the two picks in one test write separate files.
        val file = File(user.app.cacheDir, "picked-$color.png").apply { writeBytes(solidPng(32, color)) }
        val media = LocalMedia(1, Uri.fromFile(file), file.name, "image/png", 0, file.length())
        scenario.onActivity {
            val opened = shadowOf(it).nextStartedActivityForResult
            // The pending request must belong to ImagePickerActivity before it is answered with
            // the picture.
            assertEquals(ImagePickerActivity::class.java.name, opened.intent.component?.className)
            val result = Intent().putParcelableArrayListExtra(ImagePickerActivity.EXTRA_RESULT_MEDIA, arrayListOf(media))
            shadowOf(it).receiveResult(opened.intent, Activity.RESULT_OK, result)
        }
    }

    @Test
    fun homeAndProfileBackgroundsAreUploadedAndRemoved() {
        // The counter keeps each account distinct on the shared backend: the first call adds 1000
        // + 1, giving a number ending in 1001.
        val user = SignedInUser(backend, "1380000${1000 + accounts.incrementAndGet()}")
        shadowOf(user.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        user.open(SettingsPageActivity.Page.ROOT).use { settings ->
            compose.waitUntilAtLeastOneExists(hasText("首页背景"), 15_000)
            // The home background is cropped to the screen's shape by the cropper's own activity.
            compose.onNodeWithText("首页背景").performClick()
            compose.onNodeWithText("修改背景").performClick()
            pickImage(settings, user, 0xFFFF3269.toInt())
            settings.onActivity {
                // For the home background the picked image must come back as a crop request, not
                // as the new background.
                val crop = shadowOf(it).nextStartedActivityForResult
                assertEquals("com.canhub.cropper.CropImageActivity", crop.intent.component?.className)
                val picked = crop.intent.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)
                    ?.getParcelable<Uri>(CropImage.CROP_IMAGE_EXTRA_SOURCE)
                // The crop result gives the picked URI as both the original and the cropped image,
                // so the upload uses the file that was picked.
                val cropped = CropImage.ActivityResult(picked, picked, null, FloatArray(0), null, 0, null, 1)
                shadowOf(it).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, cropped))
            }
            // Either field counts as the upload finishing, and the next line then requires that it
            // landed on home, not on profile.
            compose.waitOnMainLooper(15_000) { user(user.oid).let { it.homeBackgroundPath ?: it.profileBackgroundPath } != null }
            assertEquals(null, user(user.oid).profileBackgroundPath)
            compose.onNodeWithText("主页背景").performClick()
            compose.onNodeWithText("修改背景").performClick()
            // No crop step is answered here: the profile pick is expected to upload without one.
            pickImage(settings, user, 0xFF9CAD98.toInt())
            compose.waitOnMainLooper(15_000) { user(user.oid).profileBackgroundPath != null }

            // Each removal is checked on its own field, so clearing one background cannot pass for
            // clearing the other.
            compose.onNodeWithText("首页背景").performClick()
            compose.onNodeWithText("删除背景").performClick()
            compose.waitOnMainLooper(15_000) { user(user.oid).homeBackgroundPath == null }
            compose.onNodeWithText("主页背景").performClick()
            compose.onNodeWithText("删除背景").performClick()
            compose.waitOnMainLooper(15_000) { user(user.oid).profileBackgroundPath == null }
        }
    }

    @Test
    fun theHelpRowOpensTheUsageHelp() {
        SignedInUser(backend, "1380000${1000 + accounts.incrementAndGet()}").open(SettingsPageActivity.Page.ROOT).use {
            compose.waitUntilAtLeastOneExists(hasText("主题色"), 15_000)
            // More than one node may read 帮助, so the first is scrolled into view before it is
            // clicked.
            compose.onAllNodesWithText("帮助").onFirst().performScrollTo().performClick()
            compose.waitUntilAtLeastOneExists(hasText("使用帮助"), 15_000)
        }
    }

    companion object {
        // Started before the application is created, which builds every API against it.
        @JvmField
        @ClassRule
        val backend = BackendStandIn()
        /**
         * Lives as long as the class, so numbers keep rising across tests that share the one
         * backend.
         */
        private val accounts = java.util.concurrent.atomic.AtomicInteger()
    }
}
