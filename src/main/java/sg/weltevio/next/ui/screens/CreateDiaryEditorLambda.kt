/*
 * Renders the diary composer body inside a BoxWithConstraints: a scrolling column with the
 * writing-inspiration area, the text field with its length counter and a three-column image grid,
 * plus a bottom bar pinned over the column. All editor state lives in MutableState holders passed
 * into the constructor and shared with the screen that built the instance; this code reads and
 * writes those holders directly. Text edits, image reordering and image removal all end in the
 * private saveDraft, which hands every holder to a saveDraft overload outside this class.
 * Reordering works through four drag holders (current index, start index, target index and
 * offset). While a drag is active the grid draws a preview of the new order, and a floating copy
 * of the image follows the finger.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.local.DiaryDraft
import sg.weltevio.next.data.local.DiaryDraftImageArchive
import sg.weltevio.next.data.local.DiaryDraftStore
import sg.weltevio.next.data.repository.DiaryDraftSyncCoordinator
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.GenderFilter
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.theme.wqyMicrohei
import kotlin.math.roundToInt

/**
 * Holds every dependency and state holder the composer needs, so the whole editor can be drawn
 * with one call inside a BoxWithConstraints. Layout flags such as isEditMode and showWritingCards
 * are plain values fixed for this instance. The MutableState fields are shared with the caller,
 * and writing one here recomposes whatever else reads it.
 */
internal class CreateDiaryEditorLambda(
    private val imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    private val density: Density,
    private val showWritingCards: Boolean,
    private val composerScrollState: ScrollState,
    private val surfaceColor: Color,
    private val writingInspirationStateHolder: SaveableStateHolder,
    private val canShowWritingInspiration: Boolean,
    private val selectedWritingTopic: WritingInspirationTopic?,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val writingCardsExpanded: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val currentUser: State<User?>,
    private val selectedWritingTopicId: MutableState<String?>,
    private val haptic: HapticFeedback,
    private val isEditMode: Boolean,
    private val focusRequester: FocusRequester,
    private val uiContentColor: Color,
    private val audience: MutableState<DiaryAudience>,
    private val draftStore: DiaryDraftStore,
    private val draftSync: DiaryDraftSyncCoordinator,
    private val ownerId: String,
    private val content: MutableState<TextFieldValue>,
    private val isPublishing: MutableState<Boolean>,
    private val hasRestoredLocalDraft: MutableState<Boolean>,
    private val hasUnsavedUserEdits: MutableState<Boolean>,
    private val localDraftClientId: MutableState<String?>,
    private val genderFilter: MutableState<GenderFilter>,
    private val selectedCollectionOids: MutableState<Set<String>>,
    private val localSaveFailed: MutableState<Boolean>,
    private val lastSavedPayload: MutableState<DiaryDraft?>,
    private val lastSavedVersion: MutableState<Long?>,
    private val cloudSyncStatus: MutableState<String?>,
    private val cloudDraftOid: MutableState<String?>,
    private val cloudDraftCount: MutableIntState,
    private val canOfferWritingInspiration: Boolean,
    private val showProEntry: Boolean,
    private val context: Context,
    private val imagePickerLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val draggingUploadStartIndex: MutableState<Int?>,
    private val draggingUploadTargetIndex: MutableState<Int?>,
    private val draggingUploadIndex: MutableState<Int?>,
    private val draggingOffset: MutableState<Offset>,
    private val diaryRepository: DiaryRepository,
    private val isPro: Boolean,
    private val imageArchive: DiaryDraftImageArchive,
    private val previewModels: State<List<String>>,
    private val imageLimit: Int,
    private val showImagePermissionPurposeDialog: MutableState<Boolean>,
    private val cloudDraftsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val socialEnabled: State<Boolean>,
    private val collectionPage: MutableState<DiaryCollectionPage?>,
    private val showCollectionSheet: MutableState<Boolean>,
    private val showGenderFilterSheet: MutableState<Boolean>,
    private val showSheet: MutableState<Boolean>,
) {
    // An operator, so the instance can be called like a composable function with the surrounding
    // BoxWithConstraints scope, whose maxWidth and maxHeight drive every size computed below.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // A restored or continued draft's images that were never uploaded for this draft resume
        // their upload, so its cloud backup can take them.
        LaunchedEffect(localDraftClientId.value) {
            // The key is read again inside the effect. The effect restarts whenever
            // localDraftClientId changes, for example when a draft is restored after the first
            // composition.
            val clientId = localDraftClientId.value
            // Nothing is resumed when editing an existing diary, when there is no local draft id
            // yet, or when the draft store refuses resumption for this id.
            if (isEditMode || clientId == null || !draftStore.drafts.canResumeImageUploads(clientId)) return@LaunchedEffect
            // Only images that are not already uploading and whose remoteClientId differs from the
            // current draft are picked. These are images never uploaded or uploaded under another
            // draft id. The lambda passed to resumeUpload saves the draft as a user edit whenever
            // resumeUpload invokes it.
            imageUploads.filter { !it.isUploading && it.remoteClientId != clientId }.forEach { item ->
                resumeUpload(item.id, imageUploads, diaryRepository, context, scope, isPro, ownerId, imageArchive, clientId) {
                    saveDraft(contentChanged = true)
                }
            }
        }
        // Entering the scope exposes maxWidth and maxHeight, which the grid and writing-area sizes
        // below depend on.
        with(boxScope) {
            val contentHorizontalPadding = 20.dp
            val imageGridGap = 6.dp
            // One extra cell for the "add image" tile until nine images are attached.
            val gridFootprintCount = if (imageUploads.size < 9) {
                imageUploads.size + 1
            } else {
                imageUploads.size
            }
            // Ceiling division of the cell count by three columns. With 4 images the footprint is
            // 5, giving (5 + 2) / 3 = 2 rows. With 9 images the footprint is 9, giving 3 rows.
            // With no images the add tile alone gives 1 row.
            val imageRowCount = (gridFootprintCount + 2) / 3
            // The available width is the width minus the horizontal padding on both sides minus
            // the two gaps between three columns, split evenly. Example: maxWidth 360dp gives (360
            // − 40 − 12) / 3 ≈ 102.67dp per square cell.
            val imageCellSize =
                if (gridFootprintCount == 0) {
                    0.dp
                } else {
                    (maxWidth -
                        contentHorizontalPadding * 2 -
                        imageGridGap * 2) /
                        3
                }
            // The drag handlers work in pointer pixels, so the cell size and gap are converted
            // once here and also used as gesture keys further down.
            val imageCellSizePx = with(density) { imageCellSize.toPx() }
            val imageGridGapPx = with(density) { imageGridGap.toPx() }
            // Rows of cells, plus one gap between each pair of rows, plus the grid box's 12dp
            // vertical padding above and below. Example: 2 rows of 102.67dp give 205.33 + 6 + 24 =
            // 235.33dp.
            val imageAreaHeight =
                if (gridFootprintCount == 0) {
                    0.dp
                } else {
                    imageCellSize * imageRowCount +
                        imageGridGap * (imageRowCount - 1) +
                        12.dp * 2
                }
            // The bar grows with the user's font scale, clamped to 1–1.4 times 56dp. A scale of
            // 1.2 gives 67.2dp, and a scale of 0.85 stays at 56dp.
            val mediaRowHeight = 56.dp * density.fontScale.coerceIn(1f, 1.4f)
            // The height left for writing after the bar, the image area and the text box's 8dp top
            // and bottom padding. It never drops below 120dp, so the field stays usable on short
            // screens or with a full grid.
            val writingSurfaceHeight =
                (
                    maxHeight -
                        mediaRowHeight -
                        imageAreaHeight -
                        8.dp * 2
                ).coerceAtLeast(120.dp)
            // While the inspiration cards are shown, the text area's minimum height is capped at
            // 160dp so the cards above it keep their room. Otherwise the text area claims all the
            // leftover height.
            val writingCardsBottomGap = if (showWritingCards) writingSurfaceHeight.coerceAtMost(160.dp) else writingSurfaceHeight

            // The bottom padding equals the bar height because the bar is drawn over the bottom of
            // the same box. Without it, the last grid row could never scroll clear of the bar.
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(
                            bottom = mediaRowHeight,
                        ).verticalScroll(composerScrollState),
            ) {
                // The full card section is used only when cards are to be shown. Otherwise a
                // compact topic row is shown if inspiration is allowed, and nothing at all if it
                // is not.
                if (showWritingCards) {
                    // Keying the saveable state by the current user's oid keeps each user's
                    // remembered card state separate. Without a user the key has no suffix.
                    writingInspirationStateHolder.SaveableStateProvider("writing-topics-" + (currentUser.value?.oid ?: "")) {
                        WritingInspirationSection(
                            selectedWritingTopicId = selectedWritingTopicId,
                            writingCardsExpanded = writingCardsExpanded,
                            haptic = haptic,
                            currentUser = currentUser,
                            contentHorizontalPadding = contentHorizontalPadding,
                        )
                    }
                } else if (canShowWritingInspiration) {
                    // Remembered against the objects it captures, so the same lambda instance is
                    // passed down across recompositions. It drops focus and hides the keyboard
                    // before expanding the cards, then scrolls to the top, where the cards are
                    // drawn.
                    val openWritingCards: () -> Unit = remember(focusManager, keyboardController, writingCardsExpanded, scope, composerScrollState) {
                        {
                            focusManager.clearFocus(force = false)
                            keyboardController?.hide()
                            writingCardsExpanded.value = true
                            scope.launch { composerScrollState.animateScrollTo(0) }
                        }
                    }
                    // Shows the current topic in compact form. Changing it reopens the full card
                    // section through openWritingCards.
                    WritingInspirationSelection(
                        topic = selectedWritingTopic,
                        onChangeTopic = openWritingCards,
                        modifier =
                            Modifier.padding(
                                horizontal = contentHorizontalPadding + 12.dp,
                            ),
                    )
                }

                // The minimum height keeps the writing area filling the leftover screen even when
                // little text has been typed, which pushes the image grid towards the bottom bar.
                Box(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = contentHorizontalPadding, vertical = 8.dp)
                            .heightIn(min = writingCardsBottomGap),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The value is read once, so the field and the length counter below use the
                    // same snapshot.
                    val contentValue = content.value
                    // Read-only while publishing. For a new diary it also stays read-only until
                    // hasRestoredLocalDraft is set, so nothing can be typed before the local draft
                    // has been restored into content.
                    val deferContentToHost =
                        isPublishing.value || (!isEditMode && !hasRestoredLocalDraft.value)
                    // The minimum height minus 22dp, plus a 22dp bottom padding, reserves a strip
                    // under the text for the counter aligned to the box's bottom end. Gaining
                    // focus collapses the cards, but only when they are being shown.
                    TextField(
                        value = contentValue,
                        onValueChange = {
                                next ->
                            if (!isPublishing.value) {
                                // Only a change to the text counts as a user edit. A cursor or
                                // selection move still updates content and still saves, but passes
                                // contentChanged = false.
                                val contentChanged = content.value.text != next.text
                                content.value = next
                                // Once there is non-blank text, the inspiration cards collapse on
                                // their own. Whitespace alone leaves them as they are.
                                if (next.text.isNotBlank()) {
                                    writingCardsExpanded.value = false
                                }
                                // Every accepted keystroke triggers a save. Edits made during
                                // publishing are ignored entirely, so neither content nor the
                                // draft changes.
                                saveDraft(contentChanged = contentChanged)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = writingCardsBottomGap - 22.dp)
                            .padding(bottom = 22.dp)
                            .focusRequester(focusRequester)
                            .onFocusChanged { if (it.isFocused && showWritingCards) writingCardsExpanded.value = false },
                        readOnly = deferContentToHost,
                        textStyle = MaterialTheme.typography.bodyLarge.copy(
                            color = MaterialTheme.colorScheme.onBackground,
                            fontFamily = wqyMicrohei,
                            fontWeight = FontWeight.Medium,
                        ),
                        placeholder = {
                            WritingInspirationPrompt(
                                selectedWritingTopic = selectedWritingTopic,
                                canOfferWritingInspiration = canOfferWritingInspiration,
                            )
                        },
                        colors =
                            TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                disabledContainerColor = Color.Transparent,
                                cursorColor = uiContentColor,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                            ),
                    )
                    // The counter is hidden for empty text. It shows String.length, so characters
                    // outside the Basic Multilingual Plane, such as most emoji, count as two.
                    if (contentValue.text.isNotEmpty()) {
                        Text(
                            text = "${contentValue.text.length} 字",
                            modifier =
                                Modifier
                                    .align(Alignment.BottomEnd)
                                    .padding(end = 4.dp, bottom = 2.dp),
                            color = uiContentColor.copy(alpha = 0.32f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = wqyMicrohei,
                        )
                    }
                }

                // All cells live in one box, so the floating drag copy drawn later in the same box
                // can be positioned in the same coordinates as the grid.
                if (gridFootprintCount > 0) {
                    Box(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = contentHorizontalPadding, vertical = 12.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Each row lays out three slots. The index of a slot is row × 3 +
                            // column, so row 1, column 2 is index 5.
                            repeat(imageRowCount) { row ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(imageGridGap),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    repeat(3) { column ->
                                        val gridIndex = row * 3 + column
                                        // Slots past the footprint become plain spacers, so a
                                        // partly filled last row keeps its cells left-aligned at
                                        // full cell size.
                                        if (gridIndex < gridFootprintCount) {
                                            // Slots below the image count show images. The one
                                            // slot just past them is the add tile.
                                            if (gridIndex < imageUploads.size) {
                                                // A drag that has started but has not yet chosen a
                                                // target behaves as if the target were the source.
                                                val dragSource = draggingUploadStartIndex.value
                                                val dragTarget =
                                                    draggingUploadTargetIndex.value
                                                        ?: dragSource
                                                // During a drag, mapUploadIndexForGridCell decides
                                                // which image each cell shows, so the grid previews
                                                // the order as it will be after the drop. Outside a
                                                // drag, each cell shows the image at its own index.
                                                val displayedUploadIndex =
                                                    if (dragSource != null && dragTarget != null) {
                                                        mapUploadIndexForGridCell(gridIndex, dragSource, dragTarget)
                                                    } else {
                                                        gridIndex
                                                    }
                                                if (displayedUploadIndex == null) {
                                                    // Empty slot where the dragged image will land.
                                                    Box(
                                                        modifier =
                                                            Modifier
                                                                .size(imageCellSize)
                                                                .clip(RoundedCornerShape(8.dp))
                                                                .background(Color(0x33FFFFFF))
                                                                .border(
                                                                    1.dp,
                                                                    Color.White.copy(alpha = 0.35f),
                                                                    RoundedCornerShape(8.dp),
                                                                ),
                                                    )
                                                } else {
                                                    // imageUploads is not reordered until the drag ends,
                                                    // so the mapped index still refers to the original
                                                    // list.
                                                    val displayedItem = imageUploads[displayedUploadIndex]
                                                    Box(
                                                        modifier =
                                                            Modifier
                                                                .size(imageCellSize)
                                                                .clip(RoundedCornerShape(8.dp))
                                                                .background(Color(0xFFEFEFEF))
                                                                .pointerInput(gridIndex, imageCellSizePx, imageGridGapPx, imageUploads.size, isPublishing.value) {
                                                                    // Resets all four drag holders. A null
                                                                    // draggingUploadIndex is what onDrag,
                                                                    // onUploadItemClick and the floating copy all check
                                                                    // to know that no drag is active.
                                                                    val clearDrag = {
                                                                        draggingUploadIndex.value = null
                                                                        draggingUploadStartIndex.value = null
                                                                        draggingUploadTargetIndex.value = null
                                                                        draggingOffset.value = Offset.Zero
                                                                    }
                                                                    // Reordering needs a long press first, so a quick
                                                                    // tap still reaches the image's clickable and a
                                                                    // plain swipe still scrolls the column.
                                                                    detectDragGesturesAfterLongPress(
                                                                        onDragStart = {
                                                                            if (!isPublishing.value) {
                                                                                // The dragged index, start and target all begin at
                                                                                // the pressed cell. During publishing nothing is
                                                                                // set, so onDrag ignores the gesture and the drop
                                                                                // changes nothing.
                                                                                draggingUploadIndex.value = gridIndex
                                                                                draggingUploadStartIndex.value = gridIndex
                                                                                draggingUploadTargetIndex.value = gridIndex
                                                                                draggingOffset.value = Offset.Zero
                                                                            }
                                                                        },
                                                                        onDrag = { change, dragAmount ->
                                                                            if (draggingUploadIndex.value != null) {
                                                                                // Consuming the change stops the surrounding
                                                                                // verticalScroll from also moving while an image is
                                                                                // being dragged.
                                                                                change.consume()
                                                                                // The offset accumulates in pixels from the press
                                                                                // point. It drives both the target computation and
                                                                                // the floating copy's position.
                                                                                val offset = draggingOffset.value + dragAmount
                                                                                draggingOffset.value = offset
                                                                                // One step is a cell plus a gap, the distance
                                                                                // between the origins of neighbouring cells. The
                                                                                // check guards against dividing by zero before the
                                                                                // layout has a width.
                                                                                val cellStep = imageCellSizePx + imageGridGapPx
                                                                                if (cellStep > 0f) {
                                                                                    // Rounding to the nearest whole step picks the cell
                                                                                    // the image is closest to. Example: step 300px,
                                                                                    // start index 4 (row 1, column 1), offset (320,
                                                                                    // 450). The column is 1 + round(1.07) = 2, clamped
                                                                                    // to 0–2. The row is 1 + round(1.5) = 3, and never
                                                                                    // below 0.
                                                                                    val targetColumn = (gridIndex % 3 + (offset.x / cellStep).roundToInt()).coerceIn(0, 2)
                                                                                    val targetRow = (gridIndex / 3 + (offset.y / cellStep).roundToInt()).coerceAtLeast(0)
                                                                                    // Row 3, column 2 is index 11. Clamping to lastIndex
                                                                                    // gives 4 when there are five images. Dropping over
                                                                                    // the add tile or over empty space therefore lands
                                                                                    // the image in the last position.
                                                                                    draggingUploadTargetIndex.value =
                                                                                        (targetRow * 3 + targetColumn).coerceAtMost(imageUploads.lastIndex)
                                                                                }
                                                                            }
                                                                        },
                                                                        onDragEnd = {
                                                                            val source = draggingUploadStartIndex.value
                                                                            val target = draggingUploadTargetIndex.value
                                                                            if (source != null && target != null && source != target) {
                                                                                // Removing first and then inserting at the target
                                                                                // reorders the list in place. [A, B, C, D] with
                                                                                // source 0 and target 2 becomes [B, C, D], then [B,
                                                                                // C, A, D]. The target is at most lastIndex, which
                                                                                // is still a valid insert position after the
                                                                                // removal. Only a real move saves the draft as an
                                                                                // edit.
                                                                                imageUploads.add(target, imageUploads.removeAt(source))
                                                                                saveDraft(contentChanged = true)
                                                                            }
                                                                            clearDrag()
                                                                        },
                                                                        onDragCancel = { clearDrag() },
                                                                    )
                                                                },
                                                    ) {
                                                        // A local file wins over the uploaded copy.
                                                        val imageModel: Any? =
                                                            displayedItem.localUri
                                                                ?: displayedItem.remoteImage?.path?.let { NetworkModule.resolveMediaUrl(it) }
                                                        // Taps are disabled while publishing. The tap passes
                                                        // the displayed index on to onUploadItemClick.
                                                        AsyncImage(
                                                            model = imageModel,
                                                            contentDescription = null,
                                                            modifier =
                                                                Modifier
                                                                    .fillMaxSize()
                                                                    .clickable(
                                                                        enabled = !isPublishing.value,
                                                                        onClick = {
                                                                            onUploadItemClick(
                                                                                item = displayedItem,
                                                                                index = displayedUploadIndex,
                                                                            )
                                                                        },
                                                                    ),
                                                            contentScale = ContentScale.Crop,
                                                        )
                                                        // The overlay appears for any item with an error.
                                                        // Tapping the image then takes the retry branch in
                                                        // onUploadItemClick, not the viewer.
                                                        if (displayedItem.error != null) {
                                                            Text(
                                                                text = "图片待重试 · 点此重试",
                                                                modifier =
                                                                    Modifier
                                                                        .align(Alignment.BottomCenter)
                                                                        .fillMaxWidth()
                                                                        .background(Color.Black.copy(alpha = 0.65f))
                                                                        .padding(3.dp),
                                                                color = Color.White,
                                                                fontSize = 11.sp,
                                                            )
                                                        }
                                                        // Passing progress as a lambda lets the indicator
                                                        // read it while drawing, rather than during this
                                                        // composition.
                                                        if (displayedItem.isUploading) {
                                                            LinearProgressIndicator(
                                                                progress = { displayedItem.progress },
                                                                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                                                            )
                                                        }
                                                        // A small dark circle in the top-end corner holds
                                                        // the remove button. The button is drawn after the
                                                        // image, so its taps take precedence over the
                                                        // image's clickable.
                                                        Box(
                                                            modifier =
                                                                Modifier
                                                                    .align(Alignment.TopEnd)
                                                                    .padding(4.dp)
                                                                    .size(24.dp)
                                                                    .clip(CircleShape)
                                                                    .background(Color.Black.copy(alpha = 0.6f)),
                                                        ) {
                                                            // Removal is disabled while publishing.
                                                            // removeUploadItem checks the same flag again.
                                                            IconButton(
                                                                onClick = { removeUploadItem(displayedItem) },
                                                                modifier = Modifier.fillMaxSize(),
                                                                enabled = !isPublishing.value,
                                                            ) { Icon(Icons.Default.Close, contentDescription = null, tint = Color.White) }
                                                        }
                                                    }
                                                }
                                            } else {
                                                // The add tile sits at the index equal to the image
                                                // count. When showProEntry is set, it is locked once
                                                // three or more images exist. Example: with three
                                                // images the tile is at index 3 and opens the
                                                // paywall instead of the picker.
                                                val proLocked = showProEntry && gridIndex >= 3
                                                Box(
                                                    modifier =
                                                        Modifier
                                                            .size(imageCellSize)
                                                            .clip(RoundedCornerShape(8.dp))
                                                            .background(Color(0xFFE7E7E7))
                                                            .clickable(enabled = !isPublishing.value) {
                                                                if (proLocked) {
                                                                    // Focus, keyboard and context go to openProPaywall,
                                                                    // the same way they are given to the picker path.
                                                                    openProPaywall(true, keyboardController, focusManager, context)
                                                                } else {
                                                                    // The picker helper receives the limit, the current
                                                                    // list and the permission-dialog flag, so it can
                                                                    // decide whether to open the launcher or ask for
                                                                    // permission first.
                                                                    checkAndOpenPicker(
                                                                        keyboardController,
                                                                        focusManager,
                                                                        context,
                                                                        imagePickerLauncher,
                                                                        isPublishing,
                                                                        imageLimit,
                                                                        imageUploads,
                                                                        showImagePermissionPurposeDialog,
                                                                    )
                                                                }
                                                            },
                                                    contentAlignment = Alignment.Center,
                                                ) {
                                                    Icon(
                                                        Icons.Default.Add,
                                                        contentDescription = "Add Image",
                                                        modifier = Modifier.size(36.dp),
                                                        tint = Color(0xFF999999),
                                                    )
                                                    // A corner badge marks a locked tile. The plus icon
                                                    // is still drawn beneath it.
                                                    if (proLocked) {
                                                        Surface(
                                                            modifier = Modifier.align(Alignment.TopStart),
                                                            shape = RoundedCornerShape(topStart = 8.dp, bottomEnd = 8.dp),
                                                            color = Color.Black,
                                                        ) { Text(text = "PRO", color = Color.White, fontSize = 10.sp) }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Keeps the row's three slots the same width when the
                                            // grid is not full.
                                            Spacer(Modifier.size(imageCellSize))
                                        }
                                    }
                                }
                                // Row gaps go only between rows, matching the (rows − 1) gaps
                                // counted in imageAreaHeight.
                                if (row != imageRowCount - 1) Spacer(Modifier.height(imageGridGap))
                            }
                        }

                        // Floating copy of the image being dragged, drawn above the grid.
                        val draggingIndex = draggingUploadIndex.value
                        // The floating copy starts at the start cell and shows the item at
                        // draggingUploadIndex. Both values are set to the same cell when the drag
                        // begins.
                        val dragStart = draggingUploadStartIndex.value
                        // The overlay is skipped if the index is no longer a valid position in
                        // imageUploads.
                        if (draggingIndex != null && dragStart != null && draggingIndex in imageUploads.indices) {
                            val draggedItem = imageUploads[draggingIndex]
                            // The start cell's row and column are found from the start index, the
                            // same way the grid places cells.
                            val startRow = dragStart / 3
                            val startColumn = (dragStart % 3).toFloat()
                            val cellStep = imageCellSizePx + imageGridGapPx
                            // The base position is the start cell's top-left corner in pixels,
                            // relative to the grid content. Example: start index 4 with a 300px
                            // step gives (300, 300). Adding the drag offset makes the copy follow
                            // the finger from that corner.
                            val baseX = startColumn * cellStep
                            val baseY = startRow * cellStep
                            // The same model is chosen as for the cell itself: the local file
                            // first, then the resolved remote path.
                            val draggedModel: Any? =
                                draggedItem.localUri
                                    ?: draggedItem.remoteImage?.path?.let { NetworkModule.resolveMediaUrl(it) }
                            // Both the offset and the scaling are read inside lambdas, so a move
                            // only changes the copy's placement and drawing, not the grid's
                            // composition.
                            Box(
                                modifier =
                                    Modifier
                                        .offset {
                                            // Coordinates are rounded to whole pixels because
                                            // IntOffset holds integers.
                                            IntOffset(
                                                (baseX + draggingOffset.value.x).roundToInt(),
                                                (baseY + draggingOffset.value.y).roundToInt(),
                                            )
                                        }.size(imageCellSize)
                                        .zIndex(10f)
                                        .graphicsLayer {
                                            // Slightly transparent and enlarged, so the dragged
                                            // copy stands out over the preview grid and its empty
                                            // landing slot. zIndex keeps it above the cells.
                                            alpha = 0.92f
                                            scaleX = 1.03f
                                            scaleY = 1.03f
                                        }.clip(RoundedCornerShape(8.dp))
                                        .background(Color(0xFFEFEFEF)),
                            ) {
                                AsyncImage(
                                    model = draggedModel,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            }
                        }
                    }
                }
            }

            // Aligned to the bottom of the box, over the column's bottom padding. Its solid
            // background hides any content scrolled beneath it.
            Row(
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(mediaRowHeight)
                        .background(surfaceColor)
                        .padding(horizontal = contentHorizontalPadding),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The cloud-draft control exists only when composing a new diary. Editing an
                // existing diary shows no draft button.
                if (!isEditMode) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Color.Transparent,
                        contentColor = uiContentColor,
                        shadowElevation = 0.dp,
                        modifier = Modifier.height(48.dp),
                    ) {
                        // Receives the same state holders as saveDraft, so the button can save and
                        // sync the draft itself.
                        CloudDraftButtonContent(
                            isEditMode,
                            audience,
                            draftStore,
                            draftSync,
                            ownerId,
                            keyboardController,
                            focusManager,
                            cloudDraftsLauncher,
                            context,
                            isPublishing,
                            imageUploads,
                            hasUnsavedUserEdits,
                            hasRestoredLocalDraft,
                            localDraftClientId,
                            content,
                            genderFilter,
                            selectedCollectionOids,
                            localSaveFailed,
                            lastSavedPayload,
                            lastSavedVersion,
                            cloudSyncStatus,
                            cloudDraftOid,
                            cloudDraftCount,
                            isPro,
                        )
                    }
                    // The spacer separates the draft button from the collection button, and only
                    // appears when the collection button follows it.
                    if (socialEnabled.value) {
                        Spacer(Modifier.width(8.dp))
                    }
                }
                // The collection, gender-filter and audience controls all appear only when social
                // features are enabled.
                if (socialEnabled.value) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = Color.Transparent,
                        contentColor = uiContentColor,
                        shadowElevation = 0.dp,
                        modifier = Modifier.height(48.dp),
                    ) {
                        // The chosen collection's title replaces the label once one is picked.
                        Box(
                            modifier =
                                Modifier
                                    .fillMaxHeight()
                                    .clickable(enabled = !isPublishing.value) {
                                        // Hiding the keyboard and dropping focus first keeps the
                                        // sheet from opening under the keyboard. The gender and
                                        // audience pills do the same.
                                        keyboardController?.hide()
                                        focusManager.clearFocus(force = false)
                                        showCollectionSheet.value = true
                                    }.padding(horizontal = 12.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The label shows the first collection in the loaded page whose oid is
                            // selected. With several selected, the first in page order wins. When
                            // no page is loaded or nothing matches, it falls back to the default
                            // label.
                            ComposerBarLabel(
                                collectionPage.value?.collections
                                    ?.firstOrNull { it.oid in selectedCollectionOids.value }
                                    ?.title ?: "合集",
                            )
                        }
                    }
                }
                // The flexible spacer pushes the gender and audience pills to the end of the bar.
                Spacer(Modifier.weight(1f))
                // The onClick handlers check isPublishing as well as being disabled while
                // publishing.
                if (socialEnabled.value) {
                    Surface(
                        onClick = {
                            if (!isPublishing.value) {
                                keyboardController?.hide()
                                focusManager.clearFocus(force = false)
                                showGenderFilterSheet.value = true
                            }
                        },
                        enabled = !isPublishing.value,
                        shape = CircleShape,
                        color = Color.Transparent,
                        contentColor = uiContentColor,
                        modifier = Modifier.heightIn(min = 32.dp),
                    ) { ComposerBarLabel(genderFilter.value.derivedLabel()) }
                    // The audience pill opens the general sheet through showSheet and shows the
                    // current audience's derived label.
                    Surface(
                        onClick = {
                            if (!isPublishing.value) {
                                keyboardController?.hide()
                                focusManager.clearFocus(force = false)
                                showSheet.value = true
                            }
                        },
                        enabled = !isPublishing.value,
                        shape = CircleShape,
                        color = Color.Transparent,
                        contentColor = uiContentColor,
                        modifier = Modifier.heightIn(min = 32.dp),
                    ) { ComposerBarLabel(audience.value.derivedLabel()) }
                }
            }
        }
    }

    /** A label in the bottom bar, in the editor's content colour. */
    @Composable
    private fun ComposerBarLabel(text: String) {
        // No colour is set, so the text takes its colour from the enclosing Surface's
        // contentColor.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei,
        )
    }

    /**
     * Retries a failed upload when the draft allows it; otherwise opens the image viewer at [index].
     * Ignored while an image is being dragged.
     */
    private fun onUploadItemClick(
        item: DiaryImageUploadItem,
        index: Int,
    ) {
        // Any tap that arrives while a drag is active is ignored. As a result, the index passed in
        // is always a real list index, because outside a drag the displayed and list indices are
        // the same.
        if (draggingUploadIndex.value != null) return
        // A failed item retries its upload instead of opening the viewer.
        if (item.error != null) {
            // Editing an existing diary skips this check and always allows a retry.
            if (!isEditMode) {
                val clientId = localDraftClientId.value
                // For a new diary, a retry needs a local draft id that the store still allows to
                // resume. Otherwise the code shows a long toast asking the user to check what has
                // already been published, and stops.
                if (clientId == null || !draftStore.drafts.canResumeImageUploads(clientId)) {
                    Toast
                        .makeText(
                            context,
                            "上次发布结果待确认，请先核对已发布动态",
                            Toast.LENGTH_LONG,
                        ).show()
                    return
                }
            }
            // The current draft id is passed as it stands. In edit mode it may be null.
            resumeUpload(
                item.id,
                imageUploads,
                diaryRepository,
                context,
                scope,
                isPro,
                ownerId,
                imageArchive,
                localDraftClientId.value,
            ) { saveDraft(contentChanged = true) }
            // Returning here keeps a retry tap from also opening the viewer.
            return
        }
        // The viewer gets the full list of preview models and starts at the tapped image's index.
        CreateDiaryImageViewerActivity.open(
            context,
            previewModels.value,
            index,
        )
    }

    /**
     * Saves the draft from this editor's holders; [contentChanged] marks the save as a user edit.
     */
    private fun saveDraft(contentChanged: Boolean = false): Boolean =
        saveDraft(
            isEditMode,
            imageUploads,
            draftStore,
            draftSync,
            ownerId,
            hasUnsavedUserEdits,
            hasRestoredLocalDraft,
            isPublishing,
            localDraftClientId,
            content,
            audience,
            genderFilter,
            selectedCollectionOids,
            localSaveFailed,
            lastSavedPayload,
            lastSavedVersion,
            cloudSyncStatus,
            cloudDraftOid,
            cloudDraftCount,
            contentChanged = contentChanged,
        )

    // Does nothing while publishing. Otherwise removeUpload takes the item out and saves the draft
    // as a user edit through the passed lambda.
    private fun removeUploadItem(item: DiaryImageUploadItem) {
        if (!isPublishing.value) {
            removeUpload(item, imageUploads) { saveDraft(contentChanged = true) }
        }
    }
}
