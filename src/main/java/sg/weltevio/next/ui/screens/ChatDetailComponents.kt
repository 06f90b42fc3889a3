package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import sg.weltevio.next.NextApplication
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.ui.components.rememberAuthorizedImageRequest
import sg.weltevio.next.ui.viewmodel.ProductFeedbackViewModel

/** The chat screen's fixed icons and labels, built once. */
internal object ComposableSingletonsChatDetailScreen {
    /** Back arrow of the header. */
    val lambda1: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    /** Overflow button of the header. */
    val lambda2: @Composable () -> Unit = {
        Icon(Icons.Default.MoreVert, contentDescription = "更多")
    }

    val lambda3: @Composable () -> Unit = { Text("搜索聊天记录") }

    val lambda4: @Composable () -> Unit = { Text("举报") }

    val lambda5: @Composable () -> Unit = { Text("解除拉黑") }

    val lambda6: @Composable () -> Unit = { Text("拉黑") }

    /** The sticker panel's upload tile. */
    val lambda27: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Add, contentDescription = "上传表情", tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }

    /** Locate button of a quote: jumps to the quoted message. */
    val lambda30: @Composable () -> Unit = {
        Icon(Icons.Default.MyLocation, contentDescription = "定位到原消息", modifier = Modifier.size(18.dp))
    }
}

/** The assistant chat's entry to the feedback threads, with the count waiting for my reply. */
@Composable
internal fun FeedbackThreadsEntryButton(needsReplyCount: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        BadgedBox(badge = { if (needsReplyCount > 0) Badge { Text(needsReplyCount.toString()) } }) {
            Icon(Icons.AutoMirrored.Outlined.ListAlt, contentDescription = "反馈记录")
        }
    }
}

/** One action of the message quick menu: icon above label. */
@Composable
internal fun MessageQuickActionItem(
    icon: ImageVector,
    label: String,
    iconColor: Color,
    labelColor: Color,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = label, tint = iconColor, modifier = Modifier.size(20.dp))
        Text(label, color = labelColor, fontSize = 11.sp)
    }
}

/** Small thumbnail of a quoted photo. */
@Composable
internal fun ReplyPhotoThumbnail(photoPayload: Map<String, Any>) {
    val path = (photoPayload["thumbnail_path"] as? String) ?: (photoPayload["local_uri"] as? String)
    val url = remember(path) { path?.let { if (it.startsWith("http")) it else NetworkModule.resolveMediaUrl(it) } }
    AsyncImage(
        model = rememberAuthorizedImageRequest(url),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier.size(40.dp).clip(RoundedCornerShape(4.dp)),
    )
}

/** "官方" mark beside an official account's name. */
@Composable
internal fun OfficialBadge() {
    Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.primary) {
        Text(
            text = "官方",
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            fontSize = 10.sp,
        )
    }
}

/** Clears the assistant flow's error line. */
internal class DismissFeedbackHelpfulnessPrompt(private val viewModel: ProductFeedbackViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}

/** Asks to discard a feedback draft: the keyboard goes away and the screen's confirmation opens. */
internal class RequestFeedbackDraftDiscard(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val feedbackDraftToDiscard: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(draftOid: String) {
        focusManager.clearFocus()
        keyboardController?.hide()
        feedbackDraftToDiscard.value = draftOid
    }
}

internal class ConfirmFeedbackPreview(private val viewModel: ProductFeedbackViewModel) : (String, String) -> Unit {
    override fun invoke(draftOid: String, previewRevision: String) {
        viewModel.confirmDraft(draftOid, previewRevision)
    }
}

/**
 * Edits a feedback preview: the composer takes focus so the correction can be typed. While a search
 * window is open the edit button is disabled, so nothing happens here.
 */
internal class EditFeedbackPreview(
    private val inputText: MutableState<TextFieldValue>,
    private val showStickerPanel: MutableState<Boolean>,
    private val showMorePanel: MutableState<Boolean>,
    private val showGiftPanel: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val voiceMode: MutableState<Boolean>,
    private val inputFocusJob: MutableState<Job?>,
    private val app: NextApplication,
    private val lifecycleOwner: LifecycleOwner,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val listState: LazyListState,
    private val searchWindowActive: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (searchWindowActive.value) return
        val text = inputText.value.text
        inputText.value = TextFieldValue(text, TextRange(text.length))
        focusChatInput(showStickerPanel, showMorePanel, showGiftPanel, scope, voiceMode, inputFocusJob, focusRequester, keyboardController)
        scrollToLatestMessage(scope, listState)
    }
}

/** Opens the feedback threads of the signed-in user. */
internal class OpenFeedbackThreads(private val context: Context, private val myUserOid: String) : () -> Unit {
    override fun invoke() {
        FeedbackThreadsActivity.open(context, myUserOid)
    }
}
