/*
 * Renders the inline chat search screen: a compact search header on top, and below it either a
 * placeholder view or a scrolling list of user matches and message matches. The class is a
 * composable function object: every input comes in through the constructor, and the mutable states
 * are read on each invocation, so writing to them elsewhere triggers recomposition. Typing writes
 * straight into searchTextState. Results, loading flags, the page cursor and the error text are
 * only read here, except that the load-more action hands those same state objects to
 * loadMoreChatSearchResults. Navigation and dismissal go out through the callbacks.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.ChatSearchMessageMatch
import sg.weltevio.next.domain.model.Chat
import sg.weltevio.next.ui.components.CompactSearchHeader

/** 零参 @Composable：聊天内联搜索正文。 */
internal class ChatSearchContentLambda(
    private val searchTextState: MutableState<String>,
    private val chatOid: String?,
    private val previewMode: Boolean,
    private val focusRequester: FocusRequester,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val onDismiss: () -> Unit,
    private val placeholder: ChatSearchState?,
    private val visibleUsers: List<Chat>,
    private val onNavigateToMoreUsers: (String) -> Unit,
    private val normalizedQuery: String?,
    private val app: NextApplication,
    private val onNavigateToChat: (String) -> Unit,
    private val hasMore: Boolean,
    private val onNavigateToMessage: (ChatSearchMessageMatch) -> Unit,
    private val scope: CoroutineScope,
    private val startDateState: MutableState<String>,
    private val endDateState: MutableState<String>,
    private val repository: ChatRepository,
    private val dateFilter: @Composable (Modifier) -> Unit,
    private val userResultsState: MutableState<List<Chat>>,
    private val messageResultsState: MutableState<List<ChatSearchMessageMatch>>,
    private val isSearchingMessagesState: MutableState<Boolean>,
    private val nextBeforeState: MutableState<String?>,
    private val searchErrorState: MutableState<String?>,
) : @Composable () -> Unit {
    /**
     * Called whenever the object is used as a composable, so the whole screen is rebuilt from the
     * constructor values plus the current values of the held states.
     */
    @Composable
    override fun invoke() {
        // The outer column stacks the header above the body, and statusBarsPadding keeps the
        // header out from under the status bar.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // Each callback is wrapped in remember, keyed by the objects it captures, so the
            // header gets the same lambda instance across recompositions. A new lambda is made
            // only when searchTextState, focusManager or keyboardController is a different object.
            CompactSearchHeader(
                query = searchTextState.value,
                onQueryChange = remember(searchTextState) {
                    { query: String -> searchTextState.value = query }
                },
                placeholder = when {
                    // A chat context takes priority over preview mode. For example, chatOid set
                    // and previewMode true still gives the current-conversation hint; only chatOid
                    // null with previewMode true gives the name-or-history hint.
                    chatOid != null -> "搜索当前对话"
                    previewMode -> "搜索名字或聊天记录"
                    else -> "搜索好友"
                },
                focusRequester = focusRequester,
                onSearch = remember(focusManager, keyboardController) {
                    {
                        // Submitting from the keyboard runs no search here. It only forces focus
                        // off the field and hides the keyboard if a controller exists;
                        // keyboardController may be null, hence the safe call.
                        focusManager.clearFocus(force = true)
                        keyboardController?.hide()
                    }
                },
                onDismiss = onDismiss
            )
            // The body is padded for the navigation bar and the on-screen keyboard, so the last
            // rows stay reachable while the keyboard is open.
            Box(modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
                // Any non-null placeholder state replaces the results list entirely, whatever the
                // user, message and error states hold at that moment.
                if (placeholder != null) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        if (previewMode) {
                            // In preview mode the date filter sits above the placeholder, with
                            // zero bottom padding so the placeholder starts right under it.
                            dateFilter(
                                Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 0.dp)
                            )
                        }
                        // weight(1f) gives the placeholder all the height left below the optional
                        // filter. Health tools are shown exactly when preview mode is off.
                        ChatSearchPlaceholder(
                            state = placeholder,
                            hasChatContext = chatOid != null,
                            showHealthTools = !previewMode,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // Leaves the Box content lambda, so the LazyColumn below is not composed while
                    // a placeholder is showing.
                    return@Box
                }

                // Every section is added as keyed items. The string keys let LazyColumn keep each
                // row's state when whole sections appear or disappear between recompositions.
                LazyColumn(
                    contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // In preview mode the date filter is the first list item, so it scrolls away
                    // with the results instead of staying pinned.
                    if (previewMode) {
                        item(key = "date_filter") {
                            dateFilter(Modifier)
                        }
                    }
                    // Outside preview mode the users section always shows, even with no users. In
                    // preview mode it is hidden when visibleUsers is empty, e.g. previewMode true
                    // with no users shows no users header at all.
                    if (visibleUsers.isNotEmpty() || !previewMode) {
                        item(key = "users_header") {
                            Text(
                                text = "用户",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.padding(vertical = 4.dp)
                            )
                            // The more-results link needs preview mode, a non-blank query, and at
                            // least 3 entries in userResultsState, the full result list rather
                            // than visibleUsers. The isNullOrBlank check also smart-casts
                            // normalizedQuery to non-null, so the navigation callback receives a
                            // String.
                            if (previewMode && !normalizedQuery.isNullOrBlank() && userResultsState.value.size >= 3) {
                                Text(
                                    text = "查看更多结果…",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier
                                        .padding(vertical = 2.dp)
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                            role = Role.Button,
                                            onClick = { onNavigateToMoreUsers(normalizedQuery) }
                                        )
                                )
                            }
                        }
                        // An empty visibleUsers is rendered as loading text. Given the section
                        // condition above, this is reached only outside preview mode.
                        if (visibleUsers.isEmpty()) {
                            item(key = "users_loading") {
                                Text(
                                    text = "读取中…",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(vertical = 8.dp)
                                )
                            }
                        }
                        // LazyColumn requires unique keys, so each peer user oid may appear only
                        // once in visibleUsers. The shown name falls back to that oid when the
                        // resolved display name is blank.
                        itemsIndexed(visibleUsers, key = { _, chat -> "user:${chat.peerUser.oid}" }) { index, chat ->
                            val displayName = resolvedChatDisplayName(chat, app).ifBlank { chat.peerUser.oid }
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        role = Role.Button,
                                        onClick = {
                                            // 收起键盘与光标，再导航进 ChatScreen。
                                            focusManager.clearFocus(force = true)
                                            keyboardController?.hide()
                                            onNavigateToChat(chat.peerUser.oid)
                                        }
                                    )
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The avatar tint is derived from the display name, so the same
                                // name always gets the same colour, drawn at 20% opacity with no
                                // shadow, tonal elevation or border.
                                Surface(
                                    color = Color(ChatAvatarMetrics.avatarBackgroundRgb(displayName)).copy(alpha = 0.2f),
                                    shape = ChatAvatarMetrics.avatarShape,
                                    modifier = Modifier.size(ChatAvatarMetrics.chatScreenListSize),
                                    shadowElevation = 0.dp,
                                    border = null,
                                    tonalElevation = 0.dp
                                ) {
                                    // The glyph is also derived from the display name and centred
                                    // inside the tinted shape.
                                    Box(contentAlignment = Alignment.Center) {
                                        Text(
                                            text = ChatAvatarMetrics.chatListAvatarGlyph(displayName),
                                            style = MaterialTheme.typography.titleSmall,
                                            fontWeight = FontWeight.Bold,
                                            color = MaterialTheme.colorScheme.primary
                                        )
                                    }
                                }
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(start = 12.dp)
                                ) {
                                    // The query is highlighted inside the name. normalizedQuery
                                    // may be null here; HighlightedText receives it unchanged.
                                    HighlightedText(
                                        text = displayName,
                                        query = normalizedQuery,
                                        style = MaterialTheme.typography.bodyLarge,
                                        color = MaterialTheme.colorScheme.onSurface
                                    )
                                }
                            }
                            // Dividers go only between rows, never after the last. For 3 users,
                            // lastIndex is 2, so dividers follow indices 0 and 1.
                            if (index < visibleUsers.lastIndex) {
                                MaterialTheme.colorScheme.outlineVariant
                                    .copy(alpha = 0.35f)
                                    .let { lineColor ->
                                        HorizontalDivider(
                                            thickness = 0.5.dp,
                                            color = lineColor,
                                            modifier = Modifier.padding(
                                                start = ChatAvatarMetrics.hierarchicalListDividerStartPadding
                                            )
                                        )
                                    }
                            }
                        }
                    }
                    // The messages section exists only in preview mode, and only when there is
                    // something to show: at least one result, a search in flight, or further
                    // pages.
                    if (previewMode && (messageResultsState.value.isNotEmpty() || isSearchingMessagesState.value || hasMore)) {
                        item(key = "messages_header") {
                            Text(
                                text = "当前对话",
                                style = MaterialTheme.typography.titleSmall,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
                            )
                        }
                        // The loading line replaces the list only while there are no results yet.
                        // Once results exist they stay visible during further loading, and
                        // progress moves to the load-more row.
                        if (messageResultsState.value.isEmpty() && isSearchingMessagesState.value) {
                            item(key = "messages_loading") {
                                Text(
                                    text = "读取中…",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(vertical = 8.dp)
                                )
                            }
                        } else {
                            // The key joins chat oid and message oid, so equal message oids from
                            // different chats do not collide. Tapping a row clears focus and hides
                            // the keyboard before navigating, the same as user rows.
                            itemsIndexed(
                                messageResultsState.value,
                                key = { _, result -> "message:${result.chatOid}:${result.messageOid}" }
                            ) { index, result ->
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(
                                            interactionSource = remember { MutableInteractionSource() },
                                            indication = null,
                                            role = Role.Button,
                                            onClick = {
                                                focusManager.clearFocus(force = true)
                                                keyboardController?.hide()
                                                if (hasMore) {
                                                    onNavigateToMessage(result)
                                                } else {
                                                    // With no further pages, a tap also opens the
                                                    // matched message.
                                                    onNavigateToMessage(result)
                                                }
                                            }
                                        )
                                        .padding(vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The chat for each result is resolved at composition time.
                                    // The badge is drawn only when both the chat and its subject
                                    // label resolve; otherwise a neutral "?" avatar of the same
                                    // size and shape is drawn.
                                    val chat = resolvedChatForDisplay(result.chatOid, app)
                                    val avatarSubject = chat?.let { programAgentChatAvatarSubjectLabel(it, app) }
                                    if (chat != null && avatarSubject != null) {
                                        // For program-agent chats the image URL is withheld and
                                        // the vector form is requested; other chats pass the
                                        // peer's avatar URL.
                                        ChatAvatarBadge(
                                            name = avatarSubject,
                                            avatarRgb = chat.avatarColorRgb,
                                            nukeImageUrl = if (chatUiIsProgramAgent(chat)) null else chat.peerUser.avatarUrl,
                                            size = ChatAvatarMetrics.chatScreenListSize,
                                            programAgentAsVector = chatUiIsProgramAgent(chat)
                                        )
                                    } else {
                                        // The fallback avatar uses a half-transparent
                                        // surfaceVariant so it reads as unresolved, not as a real
                                        // contact colour.
                                        Surface(
                                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                                            shape = ChatAvatarMetrics.avatarShape,
                                            modifier = Modifier.size(ChatAvatarMetrics.chatScreenListSize)
                                        ) {
                                            Box(contentAlignment = Alignment.Center) {
                                                Text(
                                                    text = "?",
                                                    style = MaterialTheme.typography.labelMedium,
                                                    fontWeight = FontWeight.Bold,
                                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                            }
                                        }
                                    }
                                    // Text column to the right of the avatar; weight(1f) lets it
                                    // take the remaining width.
                                    Column(
                                        modifier = Modifier
                                            .weight(1f)
                                            .padding(start = 12.dp)
                                    ) {
                                        // The top line pairs the subject label with the timestamp,
                                        // pushed to opposite ends by SpaceBetween.
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.SpaceBetween,
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            // The subject label is limited to one ellipsized line
                                            // and takes the flexible width, so the timestamp to
                                            // its right always keeps its full size.
                                            Text(
                                                text = searchMessageSubjectLabel(result, app),
                                                style = MaterialTheme.typography.bodyMedium,
                                                fontWeight = FontWeight.SemiBold,
                                                color = MaterialTheme.colorScheme.onSurface,
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                modifier = Modifier.weight(1f)
                                            )
                                            // The timestamp text is produced by listTimestampText
                                            // from the result's createdAt.
                                            Text(
                                                text = listTimestampText(result.createdAt),
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                        // The message preview is cut to one line with the query
                                        // highlighted. A match far into a long preview may
                                        // therefore be clipped out of view.
                                        HighlightedText(
                                            text = result.preview,
                                            query = normalizedQuery,
                                            maxLines = 1,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            modifier = Modifier.padding(top = 2.dp)
                                        )
                                    }
                                }
                                // Same divider rule as the user rows, applied against the message
                                // result list's lastIndex.
                                if (index < messageResultsState.value.lastIndex) {
                                    MaterialTheme.colorScheme.outlineVariant
                                        .copy(alpha = 0.35f)
                                        .let { lineColor ->
                                            HorizontalDivider(
                                                thickness = 0.5.dp,
                                                color = lineColor,
                                                modifier = Modifier.padding(
                                                    start = ChatAvatarMetrics.hierarchicalListDividerStartPadding
                                                )
                                            )
                                        }
                                }
                            }
                            // The load-more row sits inside the non-loading branch, so it never
                            // appears while the list is empty and a first search is running. When
                            // it does show, it has a spinner during loading and a button
                            // otherwise.
                            if (hasMore) {
                                item(key = "load_more") {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 12.dp, horizontal = 16.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.Center
                                    ) {
                                        // isSearchingMessagesState swaps the button for a small
                                        // spinner, which also removes the way to start a second
                                        // load while one is running.
                                        if (isSearchingMessagesState.value) {
                                            CircularProgressIndicator(
                                                modifier = Modifier.size(20.dp),
                                                strokeWidth = 2.dp,
                                                color = MaterialTheme.colorScheme.primary
                                            )
                                        } else {
                                            // The button starts a coroutine in the supplied scope.
                                            // Without a chat oid it returns at once and nothing is
                                            // loaded.
                                            TextButton(onClick = {
                                                scope.launch {
                                                    val cid = chatOid ?: return@launch
                                                    // The current query and date strings are passed as
                                                    // values. The cursor, results, searching flag and
                                                    // error are passed as state objects, so the loader
                                                    // can write to them and this list recomposes from
                                                    // the new values.
                                                    loadMoreChatSearchResults(
                                                        repository = repository,
                                                        chatOid = cid,
                                                        query = searchTextState.value,
                                                        startDate = startDateState.value,
                                                        endDate = endDateState.value,
                                                        nextBeforeState = nextBeforeState,
                                                        messageResultsState = messageResultsState,
                                                        isSearchingState = isSearchingMessagesState,
                                                        onError = { msg ->
                                                            searchErrorState.value = msg
                                                        }
                                                    )
                                                }
                                            }) {
                                                // Button label, "load more".
                                                Text("加载更多")
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The error is copied into a local first because a MutableState's value cannot
                    // be smart-cast. The local lets the item lambda use it as a non-null String.
                    val err = searchErrorState.value
                    if (err != null) {
                        // The error row comes after all other sections. It shows in both modes
                        // whenever no placeholder is active and the error text is non-null.
                        item(key = "error") {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                // weight(1f) lets a long error message wrap within the row's width
                                // instead of pushing past the edge.
                                Text(
                                    text = err,
                                    color = MaterialTheme.colorScheme.error,
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
