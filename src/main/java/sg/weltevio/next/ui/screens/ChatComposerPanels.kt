/*
 * Builds the chat composer's extra inputs and the sends they start: the more, sticker, gift and
 * voice panels, the photo picker, and the sheet shown once today's original-photo allowance is
 * used up. toggleComposerPanel keeps the panels and voice mode exclusive of one another, and hides
 * the keyboard when one opens. A photo goes from chatPhotoPickerIntent through the permission
 * check in rememberChatImagePicker to the caller's onPicked, and then to sendChatPhoto. That
 * function shows an optimistic message, queues the upload with ChatRepository, and turns on the
 * flag behind ChatOriginalUnlockSheet when the original is skipped. sendChatSticker sends a
 * sticker through the same optimistic message path. Panel visibility and the sticker lists live in
 * MutableState that the caller passes in.
 */
package sg.weltevio.next.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.ads.ResourceUnlockAdDispatcher
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.LocalMedia
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.ResourceTypes
import sg.weltevio.next.domain.model.Sticker
import sg.weltevio.next.domain.model.StickerCategory
import sg.weltevio.next.domain.model.formatGiftAmount
import sg.weltevio.next.ui.components.ChatGiftSheet
import sg.weltevio.next.ui.components.ChatVoiceRecorder
import sg.weltevio.next.ui.components.HoldToRecordButton
import sg.weltevio.next.ui.components.ImagePickerActivity
import sg.weltevio.next.ui.components.PurchaseConfirmDialog
import sg.weltevio.next.ui.components.PurchaseConfirmKind
import sg.weltevio.next.ui.components.ResourceUnlockSheet
import sg.weltevio.next.ui.components.VoiceRecordingResult
import sg.weltevio.next.ui.components.findComponentActivity
import sg.weltevio.next.ui.components.rememberAuthorizedImageRequest
import sg.weltevio.next.ui.viewmodel.GiftViewModel
import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

/**
 * Opens one of the composer's panels (or voice mode) in place of the others and of the keyboard;
 * a second tap on the open one closes it.
 */
internal fun toggleComposerPanel(
    target: MutableState<Boolean>,
    showStickerPanel: MutableState<Boolean>,
    showMorePanel: MutableState<Boolean>,
    showGiftPanel: MutableState<Boolean>,
    voiceMode: MutableState<Boolean>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
) {
    // Read before the reset, because the reset clears the target too when it is one of the four
    // listed states. Tapping the open sticker panel gives open = false, and everything stays
    // closed. Tapping "more" while stickers are open closes stickers and opens "more".
    val open = !target.value
    listOf(showStickerPanel, showMorePanel, showGiftPanel, voiceMode).forEach { it.value = false }
    target.value = open
    // Focus and the keyboard are dropped only when something opens; closing a panel leaves the
    // keyboard as it is.
    if (open) {
        focusManager.clearFocus()
        keyboardController?.hide()
    }
}

/**
 * READ_MEDIA_IMAGES applies from Android 13 (TIRAMISU) onward; older versions ask for
 * READ_EXTERNAL_STORAGE instead.
 */
private val albumPermission =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

/**
 * Launches an [ImagePickerActivity] intent, asking for the album permission first when it is
 * missing; [onPicked] gets the picked images and whether the original was chosen.
 */
@Composable
internal fun rememberChatImagePicker(onPicked: (List<LocalMedia>, Boolean) -> Unit): (Intent) -> Unit {
    val context = LocalContext.current
    // Only RESULT_OK with at least one image calls onPicked. Cancelling or an empty list does
    // nothing, and the original flag counts as false unless the picker set it.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        @Suppress("DEPRECATION")
        val media = result.data?.getParcelableArrayListExtra<LocalMedia>(ImagePickerActivity.EXTRA_RESULT_MEDIA)
        if (result.resultCode == Activity.RESULT_OK && !media.isNullOrEmpty()) {
            onPicked(media, result.data?.getBooleanExtra(ImagePickerActivity.EXTRA_ORIGINAL_SELECTED, false) == true)
        }
    }
    // Holds the picker intent while the permission dialog is up, so it can be launched once
    // permission is granted.
    val pendingIntent = remember { mutableStateOf<Intent?>(null) }
    // The pending intent is cleared before the result is checked, so a denial drops it and a later
    // grant cannot launch an old request.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val intent = pendingIntent.value
        pendingIntent.value = null
        if (!granted) Toast.makeText(context, "需要相册权限才能选择图片", Toast.LENGTH_SHORT).show()
        else if (intent != null) picker.launch(intent)
    }
    // The permission is checked on every call, so a permission revoked in settings is asked for
    // again next time.
    return { intent ->
        if (ContextCompat.checkSelfPermission(context, albumPermission) == PackageManager.PERMISSION_GRANTED) {
            picker.launch(intent)
        } else {
            pendingIntent.value = intent
            permission.launch(albumPermission)
        }
    }
}

/** The picker for chat photos: several at once for Pro users, with the original-photo option. */
internal fun chatPhotoPickerIntent(context: Context, isPro: Boolean): Intent =
    Intent(context, ImagePickerActivity::class.java)
        .putExtra(ImagePickerActivity.EXTRA_MAX_SELECT, 9)
        .putExtra(ImagePickerActivity.EXTRA_SHOW_ORIGINAL_OPTION, true)
        .putExtra(ImagePickerActivity.EXTRA_IS_PRO, isPro)
        .putExtra(ImagePickerActivity.EXTRA_MULTI_SELECT_REQUIRES_PRO, true)

/**
 * Sends a picked photo: the optimistic copy shows the local image, and the repository's photo
 * updates turn it pending, sent or failed. An original the server does not allow today opens the
 * unlock sheet.
 */
internal fun sendChatPhoto(
    uri: Uri,
    includeOriginal: Boolean,
    isPro: Boolean,
    myUserOid: String,
    repository: ChatRepository,
    chatOid: String,
    scope: CoroutineScope,
    sessionOutgoingClientIds: MutableSet<String>,
    messages: MutableState<List<Message>>,
    listState: LazyListState,
    isFeedbackAssistant: Boolean,
    feedbackViewModel: ProductFeedbackViewModel,
    showOriginalUnlockSheet: MutableState<Boolean>,
    context: Context,
) {
    // The optimistic message carries local_uri, so the chat shows the picked image straight away,
    // before any upload.
    val optimistic = showOutgoingMessage(
        myUserOid, "image", "[图片]", mapOf("local_uri" to uri.toString()), sessionOutgoingClientIds, messages, scope, listState,
    )
    // onOriginalSkipped is posted to the main thread's executor, so the toast and the sheet flag
    // change there, whichever thread the repository calls it from.
    val mainExecutor = ContextCompat.getMainExecutor(context)
    // Errors come back as a failed Result and appear as a toast; a sent photo is also queued as a
    // feedback turn when this chat is the feedback assistant.
    scope.launch {
        repository.enqueueChatPhoto(
            chatOid = chatOid,
            optimistic = optimistic,
            prepare = { prepareChatPhotoUpload(context, uri, isPro, includeOriginal) },
            onOriginalSkipped = { mainExecutor.execute { showOriginalUnlockLimitReached(context, showOriginalUnlockSheet) } },
        ).onSuccess { sent ->
            if (isFeedbackAssistant) feedbackViewModel.enqueueTurn(myUserOid, chatOid, sent)
        }.onFailure { error ->
            Toast.makeText(context, error.message ?: "发送失败", Toast.LENGTH_SHORT).show()
        }
    }
}

/** Sends a sticker as an image message whose payload names the sticker, and records its use. */
internal fun sendChatSticker(
    sticker: Sticker,
    stickerRepository: StickerRepository,
    myUserOid: String,
    repository: ChatRepository,
    chatOid: String,
    scope: CoroutineScope,
    sessionOutgoingClientIds: MutableSet<String>,
    messages: MutableState<List<Message>>,
    listState: LazyListState,
    isFeedbackAssistant: Boolean,
    feedbackViewModel: ProductFeedbackViewModel,
    feedbackMessageSending: MutableState<Boolean>,
    context: Context,
) {
    // The payload names the sticker by oid and path; a sticker with no path sends an empty path
    // string.
    val optimistic = showOutgoingMessage(
        myUserOid, "image", "[表情]",
        mapOf("event" to "sticker", "sticker_oid" to sticker.oid, "sticker_path" to sticker.path.orEmpty()),
        sessionOutgoingClientIds, messages, scope, listState,
    )
    // The message is delivered through sendQueuedMessage with the feedback flags. Sticker use is
    // then recorded in its own coroutine, launched right after, without waiting for the send
    // result.
    sendQueuedMessage(repository, chatOid, optimistic, scope, messages, listState, isFeedbackAssistant, feedbackViewModel, feedbackMessageSending, myUserOid, context)
    scope.launch { stickerRepository.useSticker(sticker.oid) }
}

/** The composer's "more" panel: photos from the album and, in a chat with a user, a gift. */
@Composable
internal fun ChatMorePanel(onPickPhoto: () -> Unit, onOpenGift: (() -> Unit)?) {
    // Icon and label colours are read from the theme once and shared by every action in the row.
    val iconColor = MaterialTheme.colorScheme.onSurface
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        MessageQuickActionItem(Icons.Outlined.Image, "相册", iconColor, labelColor, onPickPhoto)
        // The gift action appears only when the caller passes a handler, so leaving it null hides
        // gifting.
        if (onOpenGift != null) MessageQuickActionItem(Icons.Outlined.CardGiftcard, "礼物", iconColor, labelColor, onOpenGift)
    }
}

/**
 * The sticker panel: the library's categories as tabs over their stickers. A tap sends a sticker;
 * in the favourites the first tile uploads new ones and a long press offers to delete one.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ChatStickerPanel(
    stickerRepository: StickerRepository,
    stickers: MutableState<List<Sticker>>,
    stickerCategories: MutableState<List<StickerCategory>>,
    scope: CoroutineScope,
    isDarkTheme: Boolean,
    onStickerTap: (Sticker) -> Unit,
    onUpload: () -> Unit,
) {
    val context = LocalContext.current
    // Null until a tab is tapped, and then the first category is used.
    val pickedCategoryOid = remember { mutableStateOf<String?>(null) }
    val stickerToDelete = remember { mutableStateOf<Sticker?>(null) }
    val isDeletingSticker = remember { mutableStateOf(false) }
    // Keyed on Unit, so both passes run each time the panel enters composition. A failed pass
    // leaves the lists as they were.
    LaunchedEffect(Unit) {
        // The cached library shows at once; the server's copy then replaces it.
        for (forceRefresh in listOf(false, true)) {
            stickerRepository.listStickerLibrary(forceRefresh).onSuccess { library ->
                stickers.value = library.stickers
                stickerCategories.value = library.categories
            }
        }
    }
    val onPickCategory: (String) -> Unit = { pickedCategoryOid.value = it }
    val categories = stickerCategories.value
    // A picked oid missing from the current categories, for example after the refresh drops that
    // category, falls back to the first one. With no categories, selected is null and the grid is
    // empty.
    val selected = categories.firstOrNull { it.oid == pickedCategoryOid.value } ?: categories.firstOrNull()
    // Favourites are recognised either by their type or by the oid "favorite", and only they get
    // the upload tile and long-press delete.
    val isFavoriteCategory = selected?.type == "favorite" || selected?.oid == "favorite"
    Column(modifier = Modifier.fillMaxWidth().height(260.dp)) {
        // The tabs scroll sideways, so any number of categories fits on one row.
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
            categories.forEach { category ->
                TextButton(onClick = StickerCategoryPick(onPickCategory, category)) {
                    Text(
                        text = category.title,
                        maxLines = 1,
                        color = if (category.oid == selected?.oid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        // Four fixed columns; each tile is kept square by aspectRatio(1f).
        LazyVerticalGrid(
            columns = GridCells.Fixed(4),
            contentPadding = PaddingValues(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The upload tile comes first, with a key that cannot collide with a sticker oid used
            // as a key.
            if (isFavoriteCategory) item(key = "__upload__") { StickerItemContent(isDarkTheme, onUpload)(this) }
            // Stickers are keyed by oid. If no category is selected, the list is empty.
            items(selected?.stickers.orEmpty(), key = { it.oid }) { sticker ->
                AsyncImage(
                    model = rememberAuthorizedImageRequest(sticker.path?.let { NetworkModule.resolveMediaUrl(it) }),
                    contentDescription = "表情",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(8.dp))
                        .combinedClickable(
                            onClick = StickerTap(pickedCategoryOid.value, selected?.oid, onPickCategory, onStickerTap, sticker),
                            onLongClick = StickerLongPress(isFavoriteCategory, { stickerToDelete.value = it }, sticker),
                        )
                        .testTag("sticker_item"),
                )
            }
        }
    }
    // The delete dialog is shown while a sticker is marked for deletion; the delete and cancel
    // buttons receive that state.
    if (stickerToDelete.value != null) {
        AlertDialog(
            onDismissRequest = { stickerToDelete.value = null },
            title = { DeleteEmojiLabel() },
            confirmButton = {
                StickerDeleteButton(scope, stickerRepository, stickerCategories, context, stickerToDelete, isDeletingSticker, stickers)
            },
            dismissButton = { StickerDeleteCancelButton(stickerToDelete) },
        )
    }
}

/**
 * Voice mode's hold-to-talk button: holding records, sliding up cancels, and releasing (or
 * reaching [maxVoiceSeconds]) hands the take to [onRecorded]. The recording overlay shows meanwhile.
 */
@Composable
internal fun ChatVoiceInput(
    voiceRecorder: ChatVoiceRecorder,
    maxVoiceSeconds: Int,
    enabled: Boolean,
    onRecorded: (VoiceRecordingResult?) -> Unit,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val recording = remember { mutableStateOf(false) }
    val voiceCancelled = remember { mutableStateOf(false) }
    val voiceDurationMs = remember { mutableLongStateOf(0L) }
    val voiceAmplitude = remember { mutableFloatStateOf(0f) }
    // Does nothing unless a recording is running, so the timer and the button's release cannot
    // both stop the same take. A cancel discards it, and otherwise stop() runs in a coroutine and
    // its result, which may be null, goes to onRecorded.
    val finish: (Boolean) -> Unit = { cancelled ->
        if (recording.value) {
            recording.value = false
            if (cancelled) voiceRecorder.cancelAsync() else scope.launch { onRecorded(voiceRecorder.stop()) }
        }
    }
    // Restarts whenever recording flips. When it turns true, the loop updates duration and
    // amplitude every 100 ms. When it turns false, the loop exits at its next check.
    LaunchedEffect(recording.value) {
        val startedAt = System.currentTimeMillis()
        while (recording.value) {
            voiceDurationMs.longValue = System.currentTimeMillis() - startedAt
            voiceAmplitude.floatValue = voiceRecorder.amplitude
            // The limit is in milliseconds: with maxVoiceSeconds 60, the tick that reaches 60000
            // ms stops and sends the take, as if the button had been released.
            if (voiceDurationMs.longValue >= maxVoiceSeconds * 1000L) finish(false)
            delay(100)
        }
    }
    HoldToRecordButton(
        enabled = enabled,
        onStart = {
            voiceRecorder.start().also { started ->
                if (!started) Toast.makeText(context, "录音失败，请重试", Toast.LENGTH_SHORT).show()
                // The cancel flag and the duration are reset before recording is set, and
                // recording takes start()'s result, so a failed start shows the toast and records
                // nothing.
                voiceCancelled.value = false
                voiceDurationMs.longValue = 0L
                recording.value = started
            }
        },
        onCancelChanged = { voiceCancelled.value = it },
        onFinish = finish,
        isRecording = recording.value,
        isCancelling = voiceCancelled.value,
        modifier = modifier.testTag("chat_hold_to_record"),
    )
    if (recording.value) {
        // The overlay floats in the centre of the window only while a recording runs.
        Popup(alignment = Alignment.Center) {
            voiceRecordingContent(maxVoiceSeconds, voiceDurationMs, voiceAmplitude, voiceCancelled)()
        }
    }
}

/**
 * The gift sheet of a chat over [giftViewModel]'s catalog, then the confirmation of the gift terms
 * before the order is made. The rules open the catalog's terms page, or its terms text.
 */
@Composable
internal fun ChatGiftPanel(
    giftViewModel: GiftViewModel,
    showGiftPanel: MutableState<Boolean>,
    showGiftConfirmDialog: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val state by giftViewModel.state.collectAsState()
    val showRules = remember { mutableStateOf(false) }
    // Rules open the catalog's terms page when it has a URL; otherwise the local dialog below
    // shows the terms text.
    ChatGiftSheet(
        state = state,
        onSelectProduct = giftViewModel::selectProduct,
        onPurchase = { showGiftConfirmDialog.value = true },
        onRetry = giftViewModel::load,
        onRulesClick = {
            val url = state.catalog?.gift?.termsUrl
            if (url.isNullOrBlank()) showRules.value = true else WebViewActivity.open(context, url, "赠送规则")
        },
        onDismiss = { showGiftPanel.value = false },
    )
    val product = state.selectedProduct
    // A selected product is needed. Confirming closes the dialog before purchaseSelected runs.
    if (showGiftConfirmDialog.value && product != null) {
        PurchaseConfirmDialog(
            kind = PurchaseConfirmKind.GIFT,
            productTitle = product.title,
            priceLabel = formatGiftAmount(product.amountMinor, product.currency),
            recipient = state.catalog?.recipient?.name,
            onConfirm = {
                showGiftConfirmDialog.value = false
                giftViewModel.purchaseSelected()
            },
            onDismiss = { showGiftConfirmDialog.value = false },
        )
    }
    if (showRules.value) {
        // With no terms text in the catalog, the dialog opens with an empty body.
        AlertDialog(
            onDismissRequest = { showRules.value = false },
            title = { Text("赠送规则") },
            text = { Text(state.catalog?.gift?.termsText.orEmpty()) },
            confirmButton = { TextButton(onClick = { showRules.value = false }) { Text("知道了") } },
        )
    }
}

/** Today's originals are used up: more come from a video, the store or Pro. */
@Composable
internal fun ChatOriginalUnlockSheet(isPro: Boolean, showOriginalUnlockSheet: MutableState<Boolean>) {
    val context = LocalContext.current
    // Each action closes the sheet first. Watching an ad needs a ComponentActivity from the
    // context, and if none is found the sheet just closes.
    ResourceUnlockSheet(
        resourceType = ResourceTypes.CHAT_ORIGINAL,
        title = "今日原图额度已用完",
        message = if (isPro) "可通过看视频或商店购买继续发送原图。" else "可通过看视频、商店购买或开通 PRO 继续发送原图。",
        isPro = isPro,
        onDismiss = { showOriginalUnlockSheet.value = false },
        onWatchAd = {
            showOriginalUnlockSheet.value = false
            context.findComponentActivity()?.let { activity ->
                ResourceUnlockAdDispatcher.tryShow(
                    activity = activity,
                    resourceType = ResourceTypes.CHAT_ORIGINAL,
                    onRewarded = { Toast.makeText(context, "已解锁原图，可重新发送", Toast.LENGTH_SHORT).show() },
                    onClosedWithoutReward = { Toast.makeText(context, "视频未看完，未能解锁", Toast.LENGTH_SHORT).show() },
                )
            }
        },
        onOpenStore = {
            showOriginalUnlockSheet.value = false
            StoreActivity.open(context, resourceType = ResourceTypes.CHAT_ORIGINAL)
        },
        onOpenPro = {
            showOriginalUnlockSheet.value = false
            ProActivity.open(context, MembershipEntrySource.CHAT_ORIGINAL)
        },
    )
}
