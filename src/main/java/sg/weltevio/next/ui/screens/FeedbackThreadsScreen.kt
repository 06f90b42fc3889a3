/*
 * Draws the feedback screens in Compose: a list of the user's feedback tickets and a detail view
 * of one ticket's message thread with a reply composer at the bottom. Both screens take their data
 * from a UI state object and send every user action, such as retry, draft edits, send, clearing an
 * attachment or submitting a resolution, back to the matching view model or callback. The list
 * screen chooses exactly one body (spinner, error, empty notice or ticket cards) from the state,
 * and the history button always comes first. The detail screen keeps its own LazyListState so it
 * can scroll to the last item when the state's scrollToLatest counter changes or when the keyboard
 * appears. Each message row then picks how to render its content, and a few private helpers format
 * timestamps, detect bare web links and draw photo messages.
 */
package sg.weltevio.next.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.domain.model.FeedbackResolutionCard
import sg.weltevio.next.ui.components.AuthorizedRemoteImage
import sg.weltevio.next.domain.model.FeedbackResolutionValue
import sg.weltevio.next.domain.model.FeedbackThreadTicket
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.ui.components.FeedbackResolutionMessageCard
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadDetailViewModel
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsUiState
import sg.weltevio.next.ui.viewmodel.FeedbackThreadsViewModel

/**
 * 反馈记录列表页。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackThreadsScreen(
    state: FeedbackThreadsUiState,
    model: FeedbackThreadsViewModel,
    openingHistory: Boolean,
    onOpenTicket: (String) -> Unit,
    onOpenHistory: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Makes bodyMedium with the wqyMicrohei family the default style for every Text below that
    // sets no style of its own; the detail screen sets up the same provider.
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.bodyMedium.copy(fontFamily = wqyMicrohei)) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            "反馈回复",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.semantics { heading() },
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) {
                            AppIcon(
                                AppIcons.Back,
                                contentDescription = "返回",
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                )
            },
        ) { paddingValues ->
            val tickets = state.tickets
            // Copied into a local val so that the null check in the when below smart-casts it to
            // String for FeedbackThreadErrorRow; a property read from state would not smart-cast.
            val errorMessage = state.errorMessage
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Emitted before the when, so the history button shows in every state, loading and
                // error included. It is disabled while openingHistory is true, which stops
                // repeated taps from firing onOpenHistory again.
                item(key = "__history__") {
                    TextButton(onClick = onOpenHistory, enabled = !openingHistory) {
                        Text("查看客服记录", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
                    }
                }
                when {
                    // Branch order matters: an initial load with no tickets beats an error, and an
                    // error beats the empty notice. Example: loading=true, errorMessage set,
                    // tickets empty shows only the spinner. Once any ticket exists, the else
                    // branch runs and errorMessage is not rendered.
                    state.loading && tickets.isEmpty() -> {
                        item(key = "__loading__") { FeedbackThreadLoadingRow() }
                    }

                    errorMessage != null && tickets.isEmpty() -> {
                        item(key = "__error__") {
                            // Retry goes through the view model's refresh; the screen itself keeps
                            // no retry state.
                            FeedbackThreadErrorRow(errorMessage, onRetry = { model.refresh() })
                        }
                    }

                    tickets.isEmpty() -> {
                        // needsReplyOnly picks which of the two empty-state texts is shown.
                        item(key = "__empty__") { FeedbackThreadsEmpty(pendingOnly = state.needsReplyOnly) }
                    }

                    else -> {
                        // Keys must be unique. A duplicate oid in tickets makes LazyColumn
                        // throw, and no oid may equal one of the fixed "__…__" keys.
                        items(tickets, key = { it.oid }) { ticket ->
                            FeedbackThreadTicketCard(ticket = ticket, onClick = { onOpenTicket(ticket.oid) })
                        }
                        // When a load runs while cards are already listed, the spinner is added
                        // below the last card and the cards stay visible.
                        if (state.loading) {
                            item(key = "__loadingNext__") { FeedbackThreadLoadingRow() }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 反馈列表项。
 */
@Composable
private fun FeedbackThreadTicketCard(
    ticket: FeedbackThreadTicket,
    onClick: () -> Unit,
) {
    // The Card's onClick makes the whole card tappable. The primary-tinted border is drawn only
    // for tickets that need a reply, so those stand out from the rest.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)),
        border = if (ticket.needsReply) BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)) else null,
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When needsReply is set, the ticket's own statusLabel is replaced by a fixed
                // label in the primary color; otherwise statusLabel shows in the muted color.
                Text(
                    text = if (ticket.needsReply) "待我回复" else ticket.statusLabel,
                    color = if (ticket.needsReply) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer takes the free width, which pushes the date to the right
                // edge of the row.
                Spacer(Modifier.weight(1f))
                // updatedAt is a count of seconds that formatFeedbackThreadDate turns into a
                // day-level date, so two updates on the same day look alike.
                Text(
                    text = formatFeedbackThreadDate(ticket.updatedAt),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
            // The title is capped at two lines with an ellipsis, so very long titles don't stretch
            // the card.
            Text(
                text = ticket.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 23.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The preview is left out entirely when empty, so spacedBy adds no blank gap for it.
            if (ticket.latestText.isNotEmpty()) {
                Text(
                    text = ticket.latestText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Footer row: the ticket number sits on the left, and the action hint with its chevron
            // is pushed right by the spacer.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = ticket.ticketNo,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                )
                Spacer(Modifier.weight(1f))
                // Only the wording depends on needsReply; both variants lead to the same onClick.
                Text(
                    text = if (ticket.needsReply) "查看并回复" else "查看详情",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
                // contentDescription is null because the text beside it already names the action.
                AppIcon(AppIcons.ChevronRight, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
            }
        }
    }
}

/**
 * Empty-state block shown as a single list item; pendingOnly comes from the list state's
 * needsReplyOnly flag.
 */
@Composable
internal fun FeedbackThreadsEmpty(pendingOnly: Boolean) {
    // The 48dp top padding lowers the notice below the history button instead of placing it right
    // under it.
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 48.dp, end = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        AppIcon(LucidIcon.Feedback, contentDescription = null, modifier = Modifier.size(36.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        // The heading and the hint below both switch on pendingOnly, so the notice fits whichever
        // filter is active.
        Text(
            text = if (pendingOnly) "暂时没有需要回复的反馈" else "还没有反馈记录",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = if (pendingOnly) {
                "有需要补充的问题，会集中显示在这里。"
            } else {
                "在小客服里告诉我们问题或想法，确认提交后就能在这里查看。"
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shared by both screens. enabled defaults to true and neither caller here passes it; when false,
 * the retry button ignores taps.
 */
@Composable
internal fun FeedbackThreadErrorRow(errorMessage: String, enabled: Boolean = true, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(errorMessage, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, lineHeight = 19.sp)
        // The retry button only forwards to onRetry; any reload and the clearing of the message
        // are left to the caller's state.
        TextButton(onClick = onRetry, enabled = enabled) { Text("重试", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
    }
}

/**
 * Centered small spinner used as a placeholder item in both lists.
 */
@Composable
internal fun FeedbackThreadLoadingRow() {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}

/**
 * 反馈详情页：顶部工单信息、消息列表与底部补充输入栏。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedbackThreadDetailScreen(
    state: FeedbackThreadDetailUiState,
    model: FeedbackThreadDetailViewModel,
    ownerOid: String,
    onBack: () -> Unit,
    onPickImage: () -> Unit,
) {
    // The list state is created here rather than inside LazyColumn so that scrollToLatest can read
    // layoutInfo and drive the scroll.
    val listState = rememberLazyListState()
    val focusManager = LocalFocusManager.current
    // Recomputed on every recomposition from the keyboard inset in pixels. Because the result is a
    // Boolean, the effect keyed on it restarts only when the keyboard opens or closes, not on
    // every frame of its animation.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0

    // 等一帧让列表完成布局，再滚到最后一项。
    suspend fun scrollToLatest() {
        // totalItemsCount counts every item, header, loading and error rows included, so the
        // target can be the error row. Example: header plus 3 messages gives 4 items, and the
        // scroll goes to index 3.
        withFrameNanos { }
        val lastIndex = listState.layoutInfo.totalItemsCount - 1
        // An empty list gives -1; returning early avoids scrolling to a negative index.
        if (lastIndex < 0) return
        listState.animateScrollToItem(lastIndex)
    }

    // Keyed on a counter: each new value restarts the effect and cancels any scroll still running.
    // The initial value of 0 (or less) does nothing, and a later bump such as 1 to 2 scrolls
    // again.
    LaunchedEffect(state.scrollToLatest) {
        if (state.scrollToLatest > 0) {
            scrollToLatest()
        }
    }
    // 键盘弹出后滚到最新消息。
    LaunchedEffect(imeVisible) {
        // Runs only when the keyboard opens. If the keyboard closes within the delay, the key
        // changes and the effect is cancelled before it scrolls.
        if (imeVisible) {
            // The 300 ms pause lets imePadding shrink the viewport first, so the scroll lands on
            // the last item as it looks above the keyboard.
            delay(300)
            scrollToLatest()
        }
    }

    // Same default text style as the list screen, so header, messages and composer share the font.
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.bodyMedium.copy(fontFamily = wqyMicrohei)) {
        Scaffold(
            containerColor = MaterialTheme.colorScheme.background,
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            "反馈详情",
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            modifier = Modifier.semantics { heading() },
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            AppIcon(
                                AppIcons.Back,
                                contentDescription = "返回",
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface),
                )
            },
            bottomBar = {
                state.ticket?.let { ticket ->
                    FeedbackThreadComposer(
                        state = state,
                        ticket = ticket,
                        model = model,
                        onPickImage = onPickImage,
                    )
                }
            },
        ) { paddingValues ->
            val errorMessage = state.loadError
            // Scaffold padding keeps the items clear of the top bar and of the composer in the
            // bottom bar, whose height grows with the keyboard.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues)
                    .pointerInput(Unit) {
                        // A tap on the list clears focus from the composer's text field, which
                        // lets the keyboard close; scrolling is not a tap and leaves focus alone.
                        detectTapGestures(onTap = { focusManager.clearFocus() })
                    },
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The header, like the composer in the bottom bar, appears only once the ticket is
                // loaded; messages can still render while ticket is null.
                state.ticket?.let { ticket ->
                    item(key = "__header__") {
                        FeedbackThreadHeader(ticket = ticket)
                    }
                }
                // The loading row sits between the header and the messages, so a reload shows the
                // spinner at the top of the thread.
                if (state.loading) {
                    item(key = "__loading__") { FeedbackThreadLoadingRow() }
                }
                // Each message is keyed by its oid, which must be unique and must not clash with
                // the fixed "__…__" keys. submitResolution is passed as a reference, and each row
                // adds its own message oid when calling it.
                items(state.messages, key = { it.oid }) { message ->
                    FeedbackThreadMessageRow(
                        message = message,
                        ownerOid = ownerOid,
                        resolvedEventOid = state.resolutionEventOid,
                        onSubmitResolution = model::submitResolution,
                    )
                }
                // Placed after the messages, so a load error shows at the bottom; scrollToLatest
                // will target this row when it is present.
                if (errorMessage != null) {
                    item(key = "__errorRow__") {
                        FeedbackThreadErrorRow(
                            errorMessage = errorMessage,
                            onRetry = { model.load() },
                        )
                    }
                }
            }
        }
    }
}

/**
 * 底部输入栏，随键盘上移。
 */
@Composable
internal fun FeedbackThreadComposer(
    state: FeedbackThreadDetailUiState,
    ticket: FeedbackThreadTicket,
    model: FeedbackThreadDetailViewModel,
    onPickImage: () -> Unit,
) {
    // The draft holds the editable text and, after a send whose result wasn't confirmed, the
    // pending text that a retry resends.
    val draft = state.draft
    // True when there is an unconfirmed pending text or an image upload has already started; it
    // changes only the send button's label.
    val retrying = draft.pendingText != null || state.imageUploadStarted
    Surface(
        color = MaterialTheme.colorScheme.background,
    ) {
        // navigationBarsPadding comes before imePadding, and the inset modifiers consume what they
        // pad, so the keyboard adds only the height beyond the navigation bar and the bar is not
        // counted twice.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding(),
        ) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One-line, ellipsized reminder of which ticket the reply goes to.
                Text(
                    text = "补充到：${ticket.title}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // sendError shows in the error color above the attachment and input; it stays
                // until the state clears it.
                state.sendError?.let { err ->
                    Text(
                        text = err,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        lineHeight = 17.sp,
                    )
                }
                // The preview shows whatever state.attachment holds, loaded through Coil's
                // AsyncImage and cropped to a 56dp rounded square.
                if (state.attachment != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(
                            model = state.attachment,
                            contentDescription = "反馈截图",
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "截图会加入这条反馈",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            modifier = Modifier.weight(1f),
                        )
                        // The clear button is hidden while sending and once an image upload has
                        // started, so the attachment can't be removed mid-send.
                        if (!state.sending && !state.imageUploadStarted) {
                            TextButton(onClick = model::clearAttachment) {
                                Text("清除", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    // The picker only calls onPickImage; whether picking is allowed comes from
                    // state.canPickImage, and the tint turns to outline when it is disabled.
                    IconButton(
                        onClick = onPickImage,
                        enabled = state.canPickImage,
                    ) {
                        AppIcon(
                            LucidIcon.Image,
                            contentDescription = "从相册选截图",
                            tint = if (state.canPickImage) {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            } else {
                                MaterialTheme.colorScheme.outline
                            },
                        )
                    }
                    // Each edit goes to model::updateDraft, so the text shows only after the state
                    // comes back with the new draft. The field is read-only while sending or while
                    // a pending text waits for a retry, so the text that gets retried can't be
                    // changed.
                    OutlinedTextField(
                        value = draft.text,
                        onValueChange = model::updateDraft,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp, max = 120.dp),
                        readOnly = state.sending || draft.pendingText != null,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = wqyMicrohei),
                        placeholder = { Text("补充更多信息…", fontSize = 13.sp) },
                        singleLine = false,
                        maxLines = 5,
                        shape = RoundedCornerShape(18.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    // The button calls model::send both for a first submit and for a retry;
                    // canSend comes from the state, and a spinner replaces the label while
                    // sending.
                    Button(
                        onClick = model::send,
                        enabled = state.canSend,
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        if (state.sending) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                            )
                        } else {
                            // The label reads retry whenever retrying is true, including after a
                            // failed image upload.
                            Text(
                                if (retrying) "重试" else "提交",
                                fontWeight = FontWeight.SemiBold,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                // The note about the unconfirmed send appears only between attempts: there must be
                // a pending text and no send in flight.
                if (draft.pendingText != null && !state.sending) {
                    Text(
                        text = "这条补充尚未确认发送成功，点击重试可安全重发。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun FeedbackThreadHeader(ticket: FeedbackThreadTicket) {
    // Saved across configuration changes, and keyed on ticket.oid so the collapsed/expanded state
    // resets when the header shows a different ticket.
    var narrativeExpanded by rememberSaveable(ticket.oid) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unlike the list card, the status here always uses the primary color, and the
            // needs-reply text is worded for the detail screen.
            Text(
                text = if (ticket.needsReply) "待你补充" else ticket.statusLabel,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // The header shows the submission date; the list card shows updatedAt instead.
            Text(
                text = formatFeedbackThreadDate(ticket.submittedAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        Text(
            text = ticket.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp,
        )
        // The ticket number row, selectable text included, is skipped when the ticket number is
        // empty.
        if (ticket.ticketNo.isNotEmpty()) {
            // 工单号可选中复制。
            SelectionContainer {
                Text(
                    text = ticket.ticketNo,
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                    fontSize = 11.sp,
                )
            }
        }
        if (ticket.narrative.isNotEmpty()) {
            // 最初提交的反馈文本默认折叠，点击标题行展开。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { narrativeExpanded = !narrativeExpanded }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "最初提交的反馈",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
                // Both the arrow and its spoken description follow narrativeExpanded, so screen
                // readers announce expand or collapse correctly.
                Icon(
                    imageVector = if (narrativeExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = if (narrativeExpanded) "收起" else "展开",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The narrative is not composed while collapsed, and it animates in and out when the
            // title row is tapped.
            AnimatedVisibility(visible = narrativeExpanded) {
                SelectionContainer {
                    Text(
                        text = ticket.narrative,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        lineHeight = 21.sp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun FeedbackThreadMessageRow(
    message: Message,
    ownerOid: String,
    resolvedEventOid: String?,
    onSubmitResolution: (String, String, FeedbackResolutionValue, String) -> Unit,
) {
    // Authorship is decided only by comparing message.userOid with ownerOid; every other sender is
    // labelled as the support assistant.
    val isMine = message.userOid == ownerOid
    // Parsed again only when the message value changes; a null result means the message is not a
    // resolution card.
    val resolutionCard = remember(message) { FeedbackResolutionCard.from(message) }
    val background = if (isMine) {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.06f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
    }
    // The same context is used both to open the image viewer and to start the browser intent.
    val imageContext = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(background)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (isMine) "我" else "小客服",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = formatFeedbackThreadTime(message.createdAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
            )
        }
        when {
            // Checks run in order: a revoked message hides its content even if it would parse as a
            // resolution card or an image, and a resolution card beats the image and text
            // branches.
            message.isRevoked() -> Text("这条消息已撤回", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            resolutionCard != null -> {
                // Positional arguments: the second is true while no resolution has been submitted
                // for this thread, the third is true only for the card whose eventOid matches the
                // submitted one. The callback prepends this message's oid.
                FeedbackResolutionMessageCard(
                    resolutionCard,
                    resolvedEventOid == null,
                    resolvedEventOid == resolutionCard.eventOid,
                    { eventOid, value, comment ->
                        onSubmitResolution(message.oid, eventOid, value, comment)
                    },
                    Modifier.fillMaxWidth(),
                )
            }
            // Image messages need a payload; they are drawn as not mine (start-aligned), long
            // press does nothing, and a tap opens the viewer with the full payload.
            message.type == "image" && message.payload != null -> {
                // 反馈截图同样可点击展开看大图。
                PhotoMessageContent(message, false, {}, { payload -> ChatImageViewerActivity.open(imageContext, payload) })
            }
            else -> {
                // A null text renders as an empty string and is not skipped, so the row still
                // shows the sender and time.
                SelectionContainer {
                    Text(
                        text = message.text ?: "",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        lineHeight = 23.sp,
                    )
                }
                // 整条消息是 http/https 链接时，提供外部浏览器打开入口。
                val link = message.text?.trim()?.takeIf { feedbackThreadIsWebLink(it) }
                // The open-link button shows only when the whole trimmed text is a single http or
                // https link, not when a link sits inside a longer message.
                if (link != null) {
                    TextButton(onClick = {
                        runCatching {
                            // runCatching swallows failures from startActivity, for example when
                            // no app handles ACTION_VIEW, so the tap simply does nothing and the
                            // app does not crash.
                            imageContext.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(link),
                                ),
                            )
                        }
                    }) {
                        Text("打开链接", fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Callers pass trimmed text, so any whitespace left means the text holds more than one word and is
 * rejected before parsing.
 */
private fun feedbackThreadIsWebLink(text: String): Boolean {
    if (text.isEmpty() || text.any { it.isWhitespace() }) return false
    // The scheme is lowercased, so upper-case HTTP or HTTPS also matches. A missing scheme, or a
    // parse that throws, gives null, which is not in the set, so the result is false.
    return runCatching { Uri.parse(text).scheme?.lowercase() }
        .getOrNull() in setOf("http", "https")
}

private fun formatFeedbackThreadDate(seconds: Long): String {
    // The input is in seconds and Date wants milliseconds; the Long multiply turns 90 seconds into
    // 90000 ms without Int overflow.
    val date = Date(seconds * 1000L)
    // A new formatter is built on each call. It uses the Chinese locale for day-level dates and
    // the device's default time zone.
    return SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(date)
}

/**
 * Takes a Date directly, unlike formatFeedbackThreadDate which takes seconds; it adds hours and
 * minutes for message timestamps.
 */
private fun formatFeedbackThreadTime(date: Date): String =
    SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(date)

/**
 * A photo message: the preview (or the thumbnail) at a fixed size, at the end of the row when
 * [isMine]. A tap opens the viewer with the message payload; a long press goes to [onLongPress].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun PhotoMessageContent(
    message: Message,
    isMine: Boolean,
    onLongPress: () -> Unit,
    onOpen: (Map<String, Any?>) -> Unit,
) {
    // Nothing is drawn when the payload is null or when chatPhotoPath yields null for both keys;
    // the preview path is tried before the thumbnail path.
    val payload = message.payload ?: return
    val path = chatPhotoPath(payload, "preview_path") ?: chatPhotoPath(payload, "thumbnail_path") ?: return
    // The full-width Box only positions the fixed-size image: at the end for the owner's photos
    // and at the start otherwise.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The stored path is turned into a URL by NetworkModule.resolveMediaUrl. A tap passes the
        // whole payload, not just the chosen path, to onOpen, and a long press goes to
        // onLongPress.
        AuthorizedRemoteImage(
            imageUrl = NetworkModule.resolveMediaUrl(path),
            contentDescription = "反馈截图",
            modifier = Modifier
                .size(160.dp)
                .clip(RoundedCornerShape(10.dp))
                .combinedClickable(onClick = { onOpen(payload) }, onLongClick = onLongPress),
        )
    }
}
