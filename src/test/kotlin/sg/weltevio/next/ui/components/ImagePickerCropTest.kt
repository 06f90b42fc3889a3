/*
 * Runs ImagePickerActivity and ImageCropActivity as real activities under Robolectric and chains
 * them by hand, because Robolectric records a started activity instead of launching it. A PNG in
 * the cache dir is served by OneImageMediaStore, registered under MediaStore's authority, so the
 * picker's album shows exactly one image. The test picks that image, captures the crop intent the
 * picker starts and launches the crop with it. It then feeds the crop's result back to the picker
 * with receiveResult. The picker must return the cropped URI, not the source.
 */
package sg.weltevio.next.ui.components

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.screens.waitUntilShown
import stub.backend.solidPng

/** The picker and crop screens as the profile opens them for a new avatar. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ImagePickerCropTest {
    /**
     * An empty rule because ActivityScenario launches the activities. Passing Dispatchers.Main
     * makes the screens' effects resume on the main looper, which the waits drive with idle().
     */
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = Dispatchers.Main)

    private val app get() = ApplicationProvider.getApplicationContext<NextApplication>()

    @Test
    fun aPickedPhotoIsCroppedAndHandedBackAsTheCroppedCopy() {
        // Written before the provider is registered; OneImageMediaStore reads this path for both
        // the size column and the bytes it opens.
        File(app.cacheDir, "camera.png").writeBytes(solidPng(64, 0xFF87CEEB.toInt()))
        // Queries the picker sends to MediaStore URIs now reach OneImageMediaStore.
        Robolectric.setupContentProvider(OneImageMediaStore::class.java, MediaStore.AUTHORITY)

        // The avatar picker as the profile builds it: one image, cropped square.
        val picker = ActivityScenario.launchActivityForResult<ImagePickerActivity>(
            Intent(app, ImagePickerActivity::class.java)
                .putExtra(ImagePickerActivity.EXTRA_MAX_SELECT, 1)
                .putExtra(ImagePickerActivity.EXTRA_ENABLE_CROP, true)
                .putExtra(ImagePickerActivity.EXTRA_CROP_TITLE, "裁切头像")
        )
        // The tile's content description is the display name the provider returns.
        compose.waitUntilShown(hasContentDescription("camera.png"), 15_000)
        // A single pick opens the photo large; going on from there sends it to the crop.
        compose.onNodeWithContentDescription("camera.png").performClick()
        // Matched together with isEnabled, because the button can already be in the tree before it
        // accepts a click.
        compose.waitUntilShown(hasText("下一步") and isEnabled(), 15_000)
        compose.onNode(hasText("下一步") and isEnabled()).performClick()
        var started: Intent? = null
        // Polls inside onActivity, on the main thread, until the picker has recorded its request
        // for the crop.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            picker.onActivity { started = shadowOf(it).nextStartedActivityForResult?.intent }
            started != null
        }
        val cropIntent = started!!
        assertEquals(ImageCropActivity::class.java.name, cropIntent.component?.className)

        val crop = ActivityScenario.launchActivityForResult<ImageCropActivity>(cropIntent)
        compose.waitUntilShown(hasText("裁切头像"), 15_000)
        compose.onNodeWithText("完成").performClick()
        // The crop's result can be read only after it has called finish, so this polls
        // isFinishing.
        compose.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idle()
            var finishing = false
            crop.onActivity { finishing = it.isFinishing }
            finishing
        }
        assertEquals(Activity.RESULT_OK, crop.result.resultCode)
        val cropped = Uri.parse(crop.result.resultData.getStringExtra(ImageCropActivity.EXTRA_RESULT_URI))
        // decodeStream returns null for bytes it cannot decode, so this checks that an image was
        // written at the returned URI.
        assertNotNull(app.contentResolver.openInputStream(cropped)!!.use { BitmapFactory.decodeStream(it) })

        // Hands the crop's result to the picker for the same intent it started, as the system
        // would.
        picker.onActivity { shadowOf(it).receiveResult(cropIntent, Activity.RESULT_OK, crop.result.resultData) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Activity.RESULT_OK, picker.result.resultCode)
        val media = picker.result.resultData.getParcelableArrayListExtra<LocalMedia>(ImagePickerActivity.EXTRA_RESULT_MEDIA)
        // The picker must return one item, and that item must carry the cropped URI.
        assertEquals(listOf(cropped), media!!.map { it.uri })
    }
}

/** The device's photo library under Robolectric: one PNG in the camera album. */
class OneImageMediaStore : ContentProvider() {
    /**
     * context!! relies on the provider already being attached, which it is by the time any query
     * or open arrives.
     */
    private val file get() = File(context!!.cacheDir, "camera.png")

    override fun onCreate() = true

    /**
     * Ignores the URI, selection and sort, so every query returns one row. When no projection is
     * given, the only column is _ID. For example, the projection [_ID, DISPLAY_NAME] yields the
     * row [1, "camera.png"], and any column not listed here gets 1L.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val columns = projection ?: arrayOf(MediaStore.Images.Media._ID)
        return MatrixCursor(columns).apply {
            addRow(columns.map { column ->
                when (column) {
                    MediaStore.Images.Media._ID -> 1L
                    MediaStore.Images.Media.DISPLAY_NAME -> "camera.png"
                    MediaStore.Images.Media.MIME_TYPE -> "image/png"
                    MediaStore.Images.Media.SIZE -> file.length()
                    // The bucket id and name put the single image into a single album.
                    MediaStore.Images.Media.BUCKET_ID -> "camera"
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME -> "相机"
                    else -> 1L
                }
            })
        }
    }

    /**
     * Every URI opens the same cache file, and only for reading, whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri) = "image/png"

    /**
     * Writes are not supported: insert gives no URI, and delete and update report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
