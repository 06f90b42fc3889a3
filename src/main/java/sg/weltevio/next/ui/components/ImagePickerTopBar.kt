/*
 * Builds the image picker's top app bar. The title hosts the album chooser, the back arrow calls
 * onCancel, and the actions hold a preview button and a next button. All state comes from the
 * caller as MutableState or SnapshotStateList holders, so the bar reads the live selection and
 * writes the preview index back into shared state. The next button hands a snapshot of the
 * selection, together with the crop and result settings, to finishSelection. The next button is
 * composed only when the original-size option is not shown.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package sg.weltevio.next.ui.components

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.domain.model.LocalAlbum
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The constructor fields that are state holders are shared with the rest of the picker, so any
 * writes made here are seen there. The plain Int, Boolean and callback fields stay fixed for this
 * instance.
 */
internal class ImagePickerTopBar(
    val albums: MutableState<List<LocalAlbum>>,
    val selectedAlbumId: MutableState<String>,
    val maxSelect: Int,
    val multiSelectRequiresPro: Boolean,
    val isPro: Boolean,
    val effectiveMaxSelect: Int,
    val albumMenuExpanded: MutableState<Boolean>,
    val showMultiSelectProDialog: MutableState<Boolean>,
    val onCancel: () -> Unit,
    val selectedImages: SnapshotStateList<LocalMedia>,
    val effectiveShowOriginalOption: Boolean,
    val primaryColor: Color,
    val onPrimaryColor: Color,
    val diagnostics: FeedbackDiagnosticsStore,
    val enableCrop: Boolean,
    val context: Context,
    val cropAspectRatioX: Int,
    val cropAspectRatioY: Int,
    val cropTitle: String,
    val cropLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val onResult: (List<LocalMedia>, Boolean) -> Unit,
    val images: MutableState<List<LocalMedia>>,
    val previewingImageIndex: MutableState<Int?>,
    val originalSelected: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = {
                ImagePickerAlbumContent(
                    albums = albums, selectedAlbumId = selectedAlbumId, maxSelect = maxSelect,
                    multiSelectRequiresPro = multiSelectRequiresPro, isPro = isPro,
                    effectiveMaxSelect = effectiveMaxSelect, albumMenuExpanded = albumMenuExpanded,
                    showMultiSelectProDialog = showMultiSelectProDialog
                )
            },
            navigationIcon = { IconButton(onClick = onCancel) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "舍弃") } },
            actions = {
                if (maxSelect > 1 && selectedImages.isNotEmpty()) {
                    // This lambda has no remember keys, so it is built once. It still sees the
                    // current selection because it reads through the captured state holders when
                    // clicked.
                    TextButton(onClick = remember {
                        {
                            // first() cannot throw here, because this button is composed only when
                            // selectedImages is not empty.
                            val selectedMediaId = selectedImages.first().id
                            // For example, if the first pick has id "b" and images holds [a, b,
                            // c], the index is 1. If the pick is not in the current list, -1
                            // becomes null rather than an invalid index.
                            previewingImageIndex.value = images.value.indexOfFirst { it.id == selectedMediaId }.takeIf { it >= 0 }
                        }
                    }) { Text("预览", fontFamily = wqyMicrohei) }
                }
                if (!effectiveShowOriginalOption) {
                    // The keys rebuild the lambda when any crop, limit or callback setting
                    // changes. selectedImages and originalSelected are not keys because they are
                    // read through their holders at click time.
                    Button(onClick = remember(
                        effectiveMaxSelect, diagnostics, enableCrop, maxSelect, context, cropAspectRatioX,
                        cropAspectRatioY, cropTitle, cropLauncher, onResult, effectiveShowOriginalOption
                    ) {
                        {
                            finishSelection(
                                selectedMediaList = selectedImages.toList(), effectiveMaxSelect = effectiveMaxSelect,
                                originalSelected = originalSelected, diagnostics = diagnostics, enableCrop = enableCrop,
                                maxSelect = maxSelect, context = context, cropAspectRatioX = cropAspectRatioX,
                                cropAspectRatioY = cropAspectRatioY, cropTitle = cropTitle, cropLauncher = cropLauncher,
                                onResult = onResult, effectiveShowOriginalOption = effectiveShowOriginalOption
                            )
                        }
                    }, modifier = Modifier.padding(end = 8.dp), enabled = selectedImages.isNotEmpty(),
                        shape = RoundedCornerShape(4.dp), colors = ButtonDefaults.buttonColors(
                            containerColor = primaryColor, contentColor = onPrimaryColor
                        ), contentPadding = PaddingValues(16.dp, 0.dp)) {
                        // With three images picked the label reads "下一步 (3)". With none it is
                        // plain "下一步", although the button is disabled in that case.
                        Text(
                            text = "下一步" + (if (selectedImages.isNotEmpty()) " (${selectedImages.size})" else ""),
                            fontWeight = FontWeight.Bold,
                            fontFamily = wqyMicrohei
                        )
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface,
                navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                titleContentColor = MaterialTheme.colorScheme.onSurface,
                actionIconContentColor = MaterialTheme.colorScheme.onSurface
            )
        )
    }
}
