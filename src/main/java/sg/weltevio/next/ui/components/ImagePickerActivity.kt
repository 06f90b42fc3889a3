/*
 * Hosts a Compose image picker that callers launch with an explicit Intent, and sends the chosen
 * media back as the activity result. The companion's open packs the caller's options into Intent
 * extras, and onCreate reads them back with defaults before passing them to ImagePickerScreen. On
 * confirm, the selected list and the original-image flag go into a result Intent before the
 * activity finishes; on cancel, only RESULT_CANCELED is set. The EXTRA_ keys are the shared
 * contract between open, onCreate and the caller that reads the result.
 */
package sg.weltevio.next.ui.components

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.theme.NextApkTheme

/**
 * 通用图片选择器入口。
 *
 * 通过显式 Intent 约定调用方式，让多个页面复用同一套 Compose 选图界面。
 */
class ImagePickerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the content draw behind the system bars, so the Compose screen must handle insets
        // itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // These defaults apply only when an extra is absent, as when the activity is started
        // without open. For example, a bare Intent gives up to 9 selections, no crop, and isPro
        // true.
        val maxSelect = intent.getIntExtra(EXTRA_MAX_SELECT, 9)
        val enableCrop = intent.getBooleanExtra(EXTRA_ENABLE_CROP, false)
        // Clamps both ratio parts to at least 1, so the crop never gets a zero or negative side.
        // For example, a caller passing 0 and 3 gets a 1:3 crop.
        val cropAspectRatioX = intent.getIntExtra(EXTRA_CROP_ASPECT_RATIO_X, 1).coerceAtLeast(1)
        val cropAspectRatioY = intent.getIntExtra(EXTRA_CROP_ASPECT_RATIO_Y, 1).coerceAtLeast(1)
        val cropTitle = intent.getStringExtra(EXTRA_CROP_TITLE) ?: "裁切图片"
        val showOriginalOption = intent.getBooleanExtra(EXTRA_SHOW_ORIGINAL_OPTION, false)
        val isPro = intent.getBooleanExtra(EXTRA_IS_PRO, true)
        val multiSelectRequiresPro = intent.getBooleanExtra(EXTRA_MULTI_SELECT_REQUIRES_PRO, false)

        setContent {
            NextApkTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    ImagePickerScreen(
                        maxSelect = maxSelect,
                        enableCrop = enableCrop,
                        cropAspectRatioX = cropAspectRatioX,
                        cropAspectRatioY = cropAspectRatioY,
                        cropTitle = cropTitle,
                        showOriginalOption = showOriginalOption,
                        isPro = isPro,
                        multiSelectRequiresPro = multiSelectRequiresPro,
                        onConfirm = { media, originalSelected ->
                            // 把选中结果和是否选择原图通过 Intent 回传给调用方。
                            val result = Intent().apply {
                                // The list is copied into an ArrayList because
                                // putParcelableArrayListExtra accepts only that type, which also
                                // requires LocalMedia to be Parcelable. The caller reads it back
                                // under EXTRA_RESULT_MEDIA and the flag under
                                // EXTRA_ORIGINAL_SELECTED.
                                putParcelableArrayListExtra(EXTRA_RESULT_MEDIA, ArrayList(media))
                                putExtra(EXTRA_ORIGINAL_SELECTED, originalSelected)
                            }
                            setResult(Activity.RESULT_OK, result)
                            finish()
                        },
                        onCancel = {
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        }
                    )
                }
            }
        }
    }

    /**
     * ImagePickerActivity 的统一入口。
     */
    companion object {
        /**
         * Each key is written by open and read by onCreate, or written by onConfirm and read by
         * the caller, so renaming one breaks the other side.
         */
        const val EXTRA_MAX_SELECT = "extra_max_select"
        const val EXTRA_RESULT_MEDIA = "extra_result_media"
        const val EXTRA_ORIGINAL_SELECTED = "extra_original_selected"
        const val EXTRA_ENABLE_CROP = "extra_enable_crop"
        const val EXTRA_CROP_ASPECT_RATIO_X = "extra_crop_aspect_ratio_x"
        const val EXTRA_CROP_ASPECT_RATIO_Y = "extra_crop_aspect_ratio_y"
        const val EXTRA_CROP_TITLE = "extra_crop_title"
        const val EXTRA_SHOW_ORIGINAL_OPTION = "extra_show_original_option"
        const val EXTRA_IS_PRO = "extra_is_pro"
        const val EXTRA_MULTI_SELECT_REQUIRES_PRO = "extra_multi_select_requires_pro"

        /**
         * The requestCode comes back unchanged in the caller's onActivityResult, which lets it
         * tell this picker's result apart from others. Every option is always written, so the
         * fallbacks in onCreate never apply to launches made here.
         */
        fun open(
            activity: ComponentActivity,
            maxSelect: Int,
            requestCode: Int,
            enableCrop: Boolean = false,
            cropAspectRatioX: Int = 1,
            cropAspectRatioY: Int = 1,
            cropTitle: String = "裁切图片",
            showOriginalOption: Boolean = false,
            isPro: Boolean = true,
            multiSelectRequiresPro: Boolean = false
        ) {
            val intent = Intent(activity, ImagePickerActivity::class.java).apply {
                putExtra(EXTRA_MAX_SELECT, maxSelect)
                putExtra(EXTRA_ENABLE_CROP, enableCrop)
                putExtra(EXTRA_CROP_ASPECT_RATIO_X, cropAspectRatioX)
                putExtra(EXTRA_CROP_ASPECT_RATIO_Y, cropAspectRatioY)
                putExtra(EXTRA_CROP_TITLE, cropTitle)
                putExtra(EXTRA_SHOW_ORIGINAL_OPTION, showOriginalOption)
                putExtra(EXTRA_IS_PRO, isPro)
                putExtra(EXTRA_MULTI_SELECT_REQUIRES_PRO, multiSelectRequiresPro)
            }
            // startActivityForResult is deprecated on ComponentActivity, and this suppresses only
            // that warning for the call.
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, requestCode)
        }

        /**
         * 把裁切结果包装成 LocalMedia。
         */
        fun buildCroppedMedia(uri: Uri): LocalMedia {
            // One timestamp feeds the id, the file name and dateAdded so that they agree. For
            // example, a time of 1000 gives id 1000 and the name cropped-1000.jpg.
            val now = System.currentTimeMillis()
            return LocalMedia(
                id = now,
                uri = uri,
                fileName = "cropped-$now.jpg",
                mimeType = "image/jpeg",
                dateAdded = now,
                size = 0
            )
        }
    }
}
