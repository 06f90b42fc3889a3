/*
 * The picker keeps all of its state in remembered values and hands the same state objects to the
 * top bar, the bottom bar, the grid body and the preview overlay, so any of them can change the
 * selection, the album or the preview index. Albums load once, and images reload whenever the
 * selected album id changes. Picks go through `toggleSelection`, which caps the selection at the
 * effective maximum. Confirm paths end in `finishSelection`, which either starts the crop activity
 * for a single-image picker or calls `onConfirm`. A cropped result comes back through
 * `cropLauncher` as one media with the original flag off. The file-level opt-in covers the
 * experimental foundation APIs used below.
 */
@file:OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)

package sg.weltevio.next.ui.components

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.data.repository.MediaManager
import sg.weltevio.next.data.repository.rethrowIfCancellation
import sg.weltevio.next.domain.model.LocalAlbum
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 选图界面：相册切换、四列图片网格、多选或单张预览，可选裁切与原图。
 *
 * Where multi-select is a Pro feature, free users pick one image at a time and a second pick
 * opens the Pro dialog.
 */
@Composable
fun ImagePickerScreen(
    maxSelect: Int,
    enableCrop: Boolean,
    cropAspectRatioX: Int,
    cropAspectRatioY: Int,
    cropTitle: String,
    showOriginalOption: Boolean,
    isPro: Boolean,
    multiSelectRequiresPro: Boolean,
    onConfirm: (List<LocalMedia>, Boolean) -> Unit,
    onCancel: () -> Unit
) {
    val context = LocalContext.current
    // Remembered per context and built on the application context rather than the activity
    // context.
    val mediaManager = remember(context) { MediaManager(context.applicationContext) }
    // Requires the application object to be a `NextApplication`; the cast throws otherwise.
    val diagnostics = (context.applicationContext as NextApplication).feedbackDiagnosticsStore
    // Example: `maxSelect` 9 with `multiSelectRequiresPro` and a free user gives 1, and a Pro user
    // gets 9. The raw `maxSelect` is still passed along so callers can tell that more picks would
    // be possible with Pro.
    val effectiveMaxSelect = if (multiSelectRequiresPro && !isPro) 1 else maxSelect
    // A cropped image is always re-encoded, so the original-size option only shows without crop.
    val effectiveShowOriginalOption = showOriginalOption && !enableCrop
    // Theme colours are read once here and passed down, so child code draws with the same pair.
    val primaryColor = MaterialTheme.colorScheme.primary
    val onPrimaryColor = MaterialTheme.colorScheme.onPrimary

    val albums = remember { mutableStateOf(emptyList<LocalAlbum>()) }
    // Starts on the recent album, and this first value also triggers the first image load through
    // the effect keyed on it.
    val selectedAlbumId = remember { mutableStateOf(MediaManager.RECENT_ALBUM_ID) }
    val images = remember { mutableStateOf(emptyList<LocalMedia>()) }
    // A snapshot list, so adding or removing an item recomposes the grid badges and the confirm
    // count; items stay in the order they were picked.
    val selectedImages = remember { mutableStateListOf<LocalMedia>() }
    val isLoading = remember { mutableStateOf(true) }
    // Null means the grid is shown; otherwise it holds an index into `images.value` for the
    // full-screen preview.
    val previewingImageIndex = remember { mutableStateOf<Int?>(null) }
    val albumMenuExpanded = remember { mutableStateOf(false) }
    val showMultiSelectProDialog = remember { mutableStateOf(false) }
    val originalSelected = remember { mutableStateOf(false) }
    val showOriginalInfoDialog = remember { mutableStateOf(false) }

    // The cropped copy replaces the picked image; it is never an original.
    val cropLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val cropped = result.data?.getStringExtra(ImageCropActivity.EXTRA_RESULT_URI)
        // Both an OK result and a non-null result uri are required, so a cancelled crop returns to
        // the picker without calling `onConfirm`.
        if (result.resultCode == Activity.RESULT_OK && cropped != null) {
            onConfirm(listOf(ImagePickerActivity.buildCroppedMedia(Uri.parse(cropped))), false)
        }
    }

    // Keyed on Unit, so the albums load once while the screen stays in composition.
    LaunchedEffect(Unit) {
        try {
            loadAlbums(mediaManager, albums)
        } catch (e: Exception) {
            // Without albums the menu lists nothing; the recent images still load below.
            rethrowIfCancellation(e)
        }
    }
    // Keyed on the selected album id, so switching album cancels any load still running and starts
    // a new one.
    LaunchedEffect(selectedAlbumId.value) {
        loadPickerImages(
            diagnostics, effectiveMaxSelect, isPro, mediaManager, context, isLoading,
            previewingImageIndex, images, selectedAlbumId
        )
    }

    // Back first closes the preview, then the album menu, and only leaves the picker when neither
    // is open.
    BackHandler {
        when {
            previewingImageIndex.value != null -> previewingImageIndex.value = null
            albumMenuExpanded.value -> albumMenuExpanded.value = false
            else -> onCancel()
        }
    }

    // `ImagePickerTopBar` and `ImagePickerScreenBody` are built with the shared state and then
    // invoked, the body with the scaffold's inner padding.
    Scaffold(
        topBar = {
            ImagePickerTopBar(
                albums = albums,
                selectedAlbumId = selectedAlbumId,
                maxSelect = maxSelect,
                multiSelectRequiresPro = multiSelectRequiresPro,
                isPro = isPro,
                effectiveMaxSelect = effectiveMaxSelect,
                albumMenuExpanded = albumMenuExpanded,
                showMultiSelectProDialog = showMultiSelectProDialog,
                onCancel = onCancel,
                selectedImages = selectedImages,
                effectiveShowOriginalOption = effectiveShowOriginalOption,
                primaryColor = primaryColor,
                onPrimaryColor = onPrimaryColor,
                diagnostics = diagnostics,
                enableCrop = enableCrop,
                context = context,
                cropAspectRatioX = cropAspectRatioX,
                cropAspectRatioY = cropAspectRatioY,
                cropTitle = cropTitle,
                cropLauncher = cropLauncher,
                onResult = onConfirm,
                images = images,
                previewingImageIndex = previewingImageIndex,
                originalSelected = originalSelected
            )()
        },
        bottomBar = {
            ImagePickerOriginalSection(
                effectiveShowOriginalOption = effectiveShowOriginalOption,
                selectedImages = selectedImages,
                primaryColor = primaryColor,
                onPrimaryColor = onPrimaryColor,
                effectiveMaxSelect = effectiveMaxSelect,
                diagnostics = diagnostics,
                enableCrop = enableCrop,
                maxSelect = maxSelect,
                context = context,
                cropAspectRatioX = cropAspectRatioX,
                cropAspectRatioY = cropAspectRatioY,
                cropTitle = cropTitle,
                cropLauncher = cropLauncher,
                onResult = onConfirm,
                originalSelected = originalSelected,
                showOriginalInfoDialog = showOriginalInfoDialog
            )
        }
    ) { innerPadding ->
        ImagePickerScreenBody(
            selectedAlbumId = selectedAlbumId,
            primaryColor = primaryColor,
            onPrimaryColor = onPrimaryColor,
            maxSelect = maxSelect,
            isPro = isPro,
            multiSelectRequiresPro = multiSelectRequiresPro,
            effectiveMaxSelect = effectiveMaxSelect,
            images = images,
            selectedImages = selectedImages,
            showMultiSelectProDialog = showMultiSelectProDialog,
            previewingImageIndex = previewingImageIndex,
            isLoading = isLoading,
            albumMenuExpanded = albumMenuExpanded,
            albums = albums
        )(innerPadding)
    }

    // Drawn after the `Scaffold`, so the preview covers it. An index outside the current images
    // shows nothing, although the index itself stays set.
    previewingImageIndex.value?.let { startIndex ->
        if (startIndex in images.value.indices) {
            ImagePickerPreview(
                images = images.value,
                startIndex = startIndex,
                onBack = { previewingImageIndex.value = null },
                onNext = { page ->
                    // A single pick goes on with the previewed image; a multi pick with the
                    // selection.
                    val chosen = if (selectedImages.isEmpty()) listOf(images.value[page]) else selectedImages.toList()
                    finishSelection(
                        selectedMediaList = chosen, effectiveMaxSelect = effectiveMaxSelect,
                        originalSelected = originalSelected, diagnostics = diagnostics, enableCrop = enableCrop,
                        maxSelect = maxSelect, context = context, cropAspectRatioX = cropAspectRatioX,
                        cropAspectRatioY = cropAspectRatioY, cropTitle = cropTitle, cropLauncher = cropLauncher,
                        onResult = onConfirm, effectiveShowOriginalOption = effectiveShowOriginalOption
                    )
                }
            )
        }
    }

    // Opened by `toggleSelection` when a free user tries to pick past the limit.
    if (showMultiSelectProDialog.value) {
        AlertDialog(
            onDismissRequest = { showMultiSelectProDialog.value = false },
            icon = { ImagePickerMultiSelectProIcon.invoke() },
            title = { ImagePickerMultiSelectProTitle.invoke() },
            text = { ImagePickerFreeLimitText(maxSelect) },
            confirmButton = { ImagePickerProButton(context, showMultiSelectProDialog)() },
            dismissButton = { ImagePickerMultiSelectProDismissButton(showMultiSelectProDialog) }
        )
    }
    // Opened from the info button in the bottom bar, and closed again by a dismiss or the confirm
    // button.
    if (showOriginalInfoDialog.value) {
        AlertDialog(
            onDismissRequest = { showOriginalInfoDialog.value = false },
            title = { Text("原图", fontFamily = wqyMicrohei) },
            text = { Text("勾选原图后，图片按原尺寸发送，不做压缩。", fontFamily = wqyMicrohei) },
            confirmButton = {
                TextButton(onClick = { showOriginalInfoDialog.value = false }) {
                    Text("我知道了", fontFamily = wqyMicrohei)
                }
            }
        )
    }
}

/**
 * Adds [media] to the selection or takes it out again. A pick beyond [effectiveMaxSelect] is
 * refused; where multi-select is Pro-only it opens the Pro dialog instead.
 */
internal fun toggleSelection(
    selectedImages: SnapshotStateList<LocalMedia>,
    maxSelect: Int,
    isPro: Boolean,
    multiSelectRequiresPro: Boolean,
    effectiveMaxSelect: Int,
    showMultiSelectProDialog: MutableState<Boolean>,
    media: LocalMedia
) {
    // Items are matched by id, so a `LocalMedia` from a later load with the same id counts as
    // already selected.
    val index = selectedImages.indexOfFirst { it.id == media.id }
    if (index >= 0) {
        selectedImages.removeAt(index)
        return
    }
    // Example: a free user, multi-select needing Pro, `maxSelect` 9, so the effective maximum is
    // 1. With one image picked, a second tap reaches this branch and opens the dialog. With
    // `maxSelect` 1 the pick is refused silently, since Pro would not raise the limit.
    if (selectedImages.size >= effectiveMaxSelect) {
        if (multiSelectRequiresPro && !isPro && maxSelect > 1) showMultiSelectProDialog.value = true
        return
    }
    // New picks are appended, keeping the list in the order they were picked.
    selectedImages.add(media)
}

/**
 * Hands the chosen images back, or first sends the single image to the crop screen when cropping
 * is on. The original flag only counts while the option is shown.
 */
internal fun finishSelection(
    selectedMediaList: List<LocalMedia>,
    effectiveMaxSelect: Int,
    originalSelected: MutableState<Boolean>,
    diagnostics: FeedbackDiagnosticsStore,
    enableCrop: Boolean,
    maxSelect: Int,
    context: Context,
    cropAspectRatioX: Int,
    cropAspectRatioY: Int,
    cropTitle: String,
    cropLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    onResult: (List<LocalMedia>, Boolean) -> Unit,
    effectiveShowOriginalOption: Boolean
) {
    // An empty list does nothing, so nothing is recorded and no callback runs.
    if (selectedMediaList.isEmpty()) return
    // `coerceAtLeast(1)` keeps at least one image even for a zero or negative maximum. Example:
    // three selected with an effective maximum of 1 keeps only the first.
    val chosen = selectedMediaList.take(effectiveMaxSelect.coerceAtLeast(1))
    // The confirm event is recorded before branching, with the count and whether it leads to crop
    // or goes straight back.
    diagnostics.record(
        category = "action",
        name = "photo_picker_confirm",
        result = "success",
        metadata = mapOf("control" to "count_${chosen.size}", "phase" to if (enableCrop) "crop" else "direct")
    )
    // Cropping takes one image; with a single-image picker that is the whole selection.
    if (enableCrop && maxSelect <= 1) {
        // Only the first image is sent to crop. Its result arrives later in the `cropLauncher`
        // callback, not here.
        cropLauncher.launch(
            ImageCropActivity.createIntent(context, chosen.first().uri, cropAspectRatioX, cropAspectRatioY, cropTitle)
        )
        // Returning here means `onResult` is not called yet; the crop result callback delivers the
        // image instead.
        return
    }
    // The original flag is false whenever the option is hidden, for example when cropping is on,
    // even if it was ticked earlier.
    onResult(chosen, effectiveShowOriginalOption && originalSelected.value)
}

/** One album row of the album menu; a tap switches to the album and closes the menu. */
internal class ImagePickerItemContent(
    private val albums: List<LocalAlbum>,
    private val selectedAlbumId: MutableState<String>,
    private val albumMenuExpanded: MutableState<Boolean>
) {
    /**
     * `index` must be valid for `albums`, otherwise the lookup throws.
     */
    @Composable
    operator fun invoke(index: Int) {
        val album = albums[index]
        // The current album is drawn in the primary colour and bold.
        val selected = album.id == selectedAlbumId.value
        // The click handler is remembered per album, so recompositions reuse the same instance.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(album) { ImagePickerAlbumSelect(album, selectedAlbumId, albumMenuExpanded) })
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The surfaceVariant background shows behind the cover while it has not been drawn.
            AsyncImage(
                model = album.coverUri,
                contentDescription = null,
                modifier = Modifier.size(56.dp).background(MaterialTheme.colorScheme.surfaceVariant),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            // The weight lets the name take the remaining width, which pushes the count to the end
            // of the row.
            Text(
                text = album.name,
                modifier = Modifier.weight(1f),
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = wqyMicrohei
            )
            // The image count is shown as plain text in a muted colour.
            Text(
                text = album.count.toString(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                fontFamily = wqyMicrohei
            )
        }
    }
}

/**
 * One square cell of the photo grid. A selected image is dimmed and shows its place in the
 * selection order.
 */
@Composable
internal fun ImageGridItem(
    image: LocalMedia,
    isSelected: Boolean,
    selectIndex: Int,
    primaryColor: Color,
    onPrimaryColor: Color,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // `aspectRatio(1f)` makes the cell as tall as the width its grid column gives it.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
    ) {
        // The file name serves as the screen reader label. `Crop` fills the square and trims the
        // overflow.
        AsyncImage(
            model = image.uri,
            contentDescription = image.fileName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        if (isSelected) {
            // A 30% black layer dims selected cells.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)))
        }
        // The corner circle is always drawn: primary filled when selected, faint black otherwise,
        // with a white ring in both cases.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(22.dp)
                .background(if (isSelected) primaryColor else Color.Black.copy(alpha = 0.2f), CircleShape)
                .border(1.5.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            if (isSelected) {
                // `selectIndex` is shown as given; the caller decides its numbering.
                Text(selectIndex.toString(), color = onPrimaryColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** Bottom bar with the original-size switch, its explanation and the confirm button. */
@Composable
internal fun ImagePickerOriginalBottomBar(
    selectedCount: Int,
    originalSelected: Boolean,
    primaryColor: Color,
    onPrimaryColor: Color,
    selectedImagesNotEmpty: Boolean,
    onToggleOriginal: () -> Unit,
    onShowOriginalInfo: () -> Unit,
    onConfirm: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surface, shadowElevation = 2.dp) {
        // `navigationBarsPadding` keeps the controls above the system navigation bar.
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox and its label form one click target; both call `onToggleOriginal`, so
            // the parent state decides the checked value.
            Row(modifier = Modifier.clickable(onClick = onToggleOriginal), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = originalSelected,
                    onCheckedChange = { onToggleOriginal() },
                    colors = CheckboxDefaults.colors(checkedColor = primaryColor)
                )
                Text("原图", fontFamily = wqyMicrohei)
            }
            // Opens the explanation dialog without changing the flag.
            IconButton(onClick = onShowOriginalInfo) {
                Icon(Icons.Outlined.Info, contentDescription = "原图说明", modifier = Modifier.size(18.dp))
            }
            // The weighted spacer pushes the confirm button to the end of the row.
            Spacer(Modifier.weight(1f))
            // Disabled when nothing is selected.
            Button(
                onClick = onConfirm,
                enabled = selectedImagesNotEmpty,
                colors = ButtonDefaults.buttonColors(containerColor = primaryColor, contentColor = onPrimaryColor)
            ) {
                // Example: three picks give "下一步 (3)", and none gives "下一步".
                Text(
                    text = "下一步" + if (selectedCount > 0) " ($selectedCount)" else "",
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
            }
        }
    }
}

/** Full-screen pager over the album's images, starting at [startIndex]. */
@Composable
private fun ImagePickerPreview(
    images: List<LocalMedia>,
    startIndex: Int,
    onBack: () -> Unit,
    onNext: (page: Int) -> Unit
) {
    // The page count reads `images.size` on each call. `initialPage` only applies when the state
    // is first created.
    val pagerState = rememberPagerState(initialPage = startIndex, pageCount = { images.size })
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Each page is built by `ImagePreviewerPage` and invoked with the pager scope and the page
        // index.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            ImagePreviewerPage(images)(this, page)
        }
        // The back and next row is drawn over the pager, below the status bar.
        Row(
            modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { ImagePickerPreviewBackIcon.invoke() }
            // The current page is passed on, so a single pick continues with the image being
            // viewed.
            Button(onClick = { onNext(pagerState.currentPage) }, modifier = Modifier.padding(end = 8.dp)) {
                ImagePickerPreviewNextLabel.invoke(this)
            }
        }
    }
}

/** An image that zooms with a pinch (1x to 4x) and pans while zoomed. */
@Composable
internal fun ZoomableImage(imageUri: Uri) {
    // Zoom and pan state is held per composable, so each preview page keeps its own zoom.
    val scale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    // Zoom is clamped to 1 to 4. Example: 3.5 times a zoom change of 1.5 is 5.25, stored as 4. At
    // scale 1 the offset resets to zero, so an unzoomed image cannot be dragged.
    val state = rememberTransformableState { zoomChange, panChange, _ ->
        scale.floatValue = (scale.floatValue * zoomChange).coerceIn(1f, 4f)
        offset.value = if (scale.floatValue > 1f) offset.value + panChange else Offset.Zero
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center) {
        AsyncImage(
            model = imageUri,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .transformable(state)
                .graphicsLayer {
                    // The layer scales and moves the drawn image without changing its layout size.
                    scaleX = scale.floatValue
                    scaleY = scale.floatValue
                    translationX = offset.value.x
                    translationY = offset.value.y
                },
            contentScale = ContentScale.Fit
        )
    }
}
