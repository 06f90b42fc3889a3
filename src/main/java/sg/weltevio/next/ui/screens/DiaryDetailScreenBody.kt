/*
 * Renders the body of a diary detail screen in Jetpack Compose. While the diary is loading and
 * nothing is cached, it shows a skeleton. Once loaded, it shows the date row, the optional edit
 * time, the text and the image grid. When social features are on, it adds a like toggle and the
 * likes and comments sections. Screen state arrives as State and MutableState holders, so reading
 * them during composition triggers recomposition, and the body writes highlight, pending deletion
 * and reply target back into them. Like toggling runs in the supplied coroutine scope through
 * toggleDiaryLike, and initial comment highlighting is handed to highlightInitialComment once a
 * diary is present.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Comment
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.domain.model.asReplyTarget
import sg.weltevio.next.ui.components.CommentComposer
import sg.weltevio.next.ui.components.DiaryCollectionBadge
import sg.weltevio.next.ui.components.DiaryImageGrid
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Bundles every dependency and state holder the body needs, so invoke can be called like a
 * composable with only the scaffold padding. isSendingComment is a plain Boolean fixed at
 * construction, not a State, so the reply guard below sees the value from when this instance was
 * built. replyTarget is the composer whose replyTarget property receives new reply targets.
 */
internal class DiaryDetailScreenBody(
    private val isLoading: MutableState<Boolean>,
    private val diaryInfo: MutableState<DiaryInfo?>,
    private val initialCommentOid: String?,
    private val highlightedCommentOid: MutableState<String?>,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val haptic: HapticFeedback,
    private val scope: CoroutineScope,
    private val chatRepository: ChatRepository,
    private val diaryOid: String,
    private val diaryRepository: DiaryRepository,
    private val isInitialSocialLoading: MutableState<Boolean>,
    private val onNavigateToUserProfile: (String) -> Unit,
    private val socialEnabled: State<Boolean>,
    private val currentUser: State<User?>,
    private val pendingDeleteComment: MutableState<Comment?>,
    private val isSendingComment: Boolean,
    private val replyTarget: CommentComposer,
) {
    /**
     * Called as body(innerPadding). It reads loading, diary, social toggle, current user and
     * highlight state during composition, so a change to any of them recomposes the parts that
     * read it.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Reply target is written through the composer's property
        var currentReplyTarget by replyTarget::replyTarget
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // The skeleton appears only when a load is running and no diary is held yet. A reload
            // that starts while diaryInfo already has a value keeps the old content on screen.
            // When loading has finished but diaryInfo is still null, the let below does nothing
            // and the box stays empty.
            if (isLoading.value && diaryInfo.value == null) {
                // ── Body skeleton ───────
                DiaryDetailSkeleton(modifier = Modifier.fillMaxSize())
            } else {
                diaryInfo.value?.let { info ->
                    val commentOids = info.comments
                    // Keyed on the requested comment id and the comment list, so the highlight
                    // logic runs again whenever the comments change, not only the first time the
                    // diary appears.
                    LaunchedEffect(initialCommentOid, commentOids) {
                        highlightInitialComment(initialCommentOid, info, highlightedCommentOid)
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 24.dp),
                    ) {
                        // ── Date / Collection ──────────────────────────────────────
                        val dateFormatter = remember {
                            // Remembered so the same formatter instance is reused across
                            // recompositions instead of being rebuilt each frame; the detailed
                            // variant below differs only by adding the year.
                            java.text.SimpleDateFormat("MM月dd日 HH:mm", java.util.Locale.CHINESE)
                        }
                        val detailedDateFormatter = remember {
                            java.text.SimpleDateFormat("yyyy年MM月dd日 HH:mm", java.util.Locale.CHINESE)
                        }
                        // Computed once and kept while this composable stays in composition. A
                        // screen left open across a year change keeps comparing against the old
                        // year until it is recreated.
                        val currentYear = remember { java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) }
                        // Chooses the short pattern when the diary was created in the current year
                        // and the year-qualified pattern otherwise. For example, a diary from this
                        // year shows month, day and time, and one from any earlier year also shows
                        // its year. Recomputed only when createdAt changes.
                        val diaryDate = remember(info.diary.createdAt) {
                            val cal = java.util.Calendar.getInstance().apply { time = info.diary.createdAt }
                            if (cal.get(java.util.Calendar.YEAR) == currentYear) {
                                dateFormatter.format(info.diary.createdAt)
                            } else {
                                detailedDateFormatter.format(info.diary.createdAt)
                            }
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = diaryDate,
                                style = MaterialTheme.typography.labelSmall,
                                fontFamily = wqyMicrohei,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            )
                            // Blank strings are treated like null. A blank title hides the badge
                            // and its spacer entirely, and a blank collection id leaves onClick
                            // null.
                            val collectionTitle = info.diary.collectionTitle?.takeIf { it.isNotBlank() }
                            val collectionOid = info.diary.collectionOid?.takeIf { it.isNotBlank() }
                            if (collectionTitle != null) {
                                Spacer(modifier = Modifier.width(6.dp))
                                DiaryCollectionBadge(
                                    title = collectionTitle,
                                    onClick = collectionOid?.let {
                                        // Remembered on context, diary and collection id, so the
                                        // click lambda keeps its identity across recompositions
                                        // unless one of those changes.
                                        remember(context, info, it) {
                                            {
                                                // Opens the collections screen for this diary's
                                                // collection, passing the owner id only when it is
                                                // not blank and null otherwise.
                                                DiaryCollectionsActivity.open(
                                                    context = context,
                                                    ownerOid = info.diary.ownerOid.takeIf(String::isNotBlank),
                                                    collectionOid = it,
                                                )
                                            }
                                        }
                                    },
                                )
                            }
                        }
                        // Copied into a local so the null check below covers the exact value used
                        // inside the remember block.
                        val editedAt = info.diary.editedAt
                        if (editedAt != null) {
                            // Follows the same year rule as the creation date, then adds the edit
                            // prefix. For example, an edit from a previous year shows the full
                            // year form after the prefix. Recomputed only when editedAt changes.
                            val editedLabel = remember(editedAt) {
                                val cal = java.util.Calendar.getInstance().apply { time = editedAt }
                                val formatted = if (cal.get(java.util.Calendar.YEAR) == currentYear) {
                                    dateFormatter.format(editedAt)
                                } else {
                                    detailedDateFormatter.format(editedAt)
                                }
                                "编辑于 $formatted"
                            }
                            Text(
                                text = editedLabel,
                                style = MaterialTheme.typography.labelSmall,
                                fontFamily = wqyMicrohei,
                                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.52f),
                            )
                        }
                        Spacer(modifier = Modifier.height(16.dp))
                        // ── Diary Content ───────────────────────────────────
                        if (info.diary.content.isNotBlank()) {
                            // The text is drawn only when it has non-whitespace content. Long
                            // press copies the whole diary text to the clipboard and shows a short
                            // toast. combinedClickable needs an onClick, so an empty remembered
                            // lambda fills it and a plain tap does nothing.
                            Text(
                                text = info.diary.content,
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    fontSize = 17.sp,
                                    lineHeight = 28.sp,
                                ),
                                fontFamily = wqyMicrohei,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.combinedClickable(
                                    onClick = remember { { } },
                                    onLongClick = remember(clipboardManager, info, context) {
                                        {
                                            clipboardManager.setText(AnnotatedString(info.diary.content))
                                            Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show()
                                        }
                                    },
                                ),
                            )
                        }
                        // ── Images ────────────────────────────────────────────
                        if (info.diary.images.isNotEmpty()) {
                            // The gap between text and images is added only when the text block
                            // was drawn, so an image-only diary starts right after the date
                            // spacing.
                            if (info.diary.content.isNotBlank()) {
                                Spacer(modifier = Modifier.height(16.dp))
                            }
                            // The grid reports the tapped index within info.diary.images. That
                            // index is passed to the viewer together with the full list, so the
                            // viewer opens at the tapped image.
                            DiaryImageGrid(
                                images = info.diary.images,
                                onImageClick = remember(context, info) {
                                    { index ->
                                        DiaryImageViewerActivity.open(context, info.diary.images, index)
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        Spacer(modifier = Modifier.height(24.dp))
                        // ── Social ─────────────────────────────────────────────
                        if (socialEnabled.value) {
                            // ── Like Button ───────────────────────────────────────
                            val isLiked = info.diary.liked
                            Row(
                            modifier = Modifier
                                .clickable(
                                    onClick = remember(isLiked, haptic, scope, chatRepository, info, diaryOid, isLoading, diaryRepository, diaryInfo, context, isInitialSocialLoading) {
                                        {
                                            // The enclosing lambda is remembered with isLiked
                                            // among its keys, so after a toggle changes
                                            // diary.liked a new lambda with the updated flag
                                            // replaces the old one. Haptic feedback fires only
                                            // when turning a like on and the global haptic setting
                                            // is enabled; removing a like is silent.
                                            if (!isLiked && ThemeStore.hapticEnabled.value) {
                                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            }
                                            scope.launch {
                                                // Launched in the supplied scope rather than a
                                                // composition-bound one, so its lifetime follows
                                                // that scope. It receives the liked flag as it was
                                                // when tapped, plus the loading and diary state
                                                // holders.
                                                toggleDiaryLike(isLiked, chatRepository, info, diaryOid, scope, diaryRepository, isLoading, diaryInfo, context, isInitialSocialLoading)
                                            }
                                        }
                                    },
                                )
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Icon and label both switch on isLiked: a filled sun icon with the
                            // lit label in the highlight colour, or an outlined icon with the
                            // plain label in the muted variant colour.
                            Icon(
                                imageVector = if (isLiked) Icons.Filled.WbSunny else Icons.Outlined.WbSunny,
                                contentDescription = "Like",
                                tint = if (isLiked) Color(0xFFFFA500) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                                modifier = Modifier.size(20.dp),
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = if (isLiked) "已点亮" else "点亮",
                                style = MaterialTheme.typography.bodyMedium,
                                fontFamily = wqyMicrohei,
                                color = if (isLiked) Color(0xFFFFA500) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                            )
                            }
                            // While initial social data loads, one skeleton stands in for both
                            // likes and comments. Afterwards each section appears only if its list
                            // is non-empty, each with its own 32 dp gap before it. A diary with no
                            // likes and no comments shows just the like row.
                            if (isInitialSocialLoading.value) {
                                Spacer(modifier = Modifier.height(32.dp))
                                DiarySocialSectionsSkeleton()
                            } else {
                                if (info.likes.isNotEmpty()) {
                                    Spacer(modifier = Modifier.height(32.dp))
                                    // currentUserOid falls back to an empty string when
                                    // currentUser is null; the comments section below uses the
                                    // same fallback.
                                    LikesSection(
                                        likes = info.likes,
                                        authorOid = info.diary.ownerOid,
                                        authorName = info.diary.ownerName,
                                        currentUserOid = currentUser.value?.oid.orEmpty(),
                                        onProfileClick = onNavigateToUserProfile,
                                    )
                                }
                                // ── Comments ──────────────────────────────────────────
                                if (info.comments.isNotEmpty()) {
                                    Spacer(modifier = Modifier.height(32.dp))
                                    // highlightedOid is read from state, so moving the highlight
                                    // recomposes the section. Tapping a reply's target comment
                                    // moves the highlight to that comment's id. Deleting only
                                    // records the comment in pendingDeleteComment, and nothing is
                                    // removed in this class.
                                    CommentsSection(
                                        comments = info.comments,
                                        currentUserOid = currentUser.value?.oid.orEmpty(),
                                        diaryOwnerOid = info.diary.ownerOid,
                                        onUserClick = onNavigateToUserProfile,
                                        highlightedOid = highlightedCommentOid.value,
                                        onDeleteComment = remember {
                                            { comment: Comment ->
                                                pendingDeleteComment.value = comment
                                            }
                                        },
                                        onReplyComment = { comment: Comment ->
                                            if (!isSendingComment) {
                                                // This reply lambda is not remembered, so it is
                                                // rebuilt on every recomposition. A new reply target
                                                // is set only when isSendingComment was false, so a
                                                // tap while sending leaves the current target
                                                // unchanged. The tapped comment is highlighted in
                                                // either case.
                                                currentReplyTarget = comment.asReplyTarget()
                                            }
                                            highlightedCommentOid.value = comment.oid
                                        },
                                        onReplyTargetClick = remember {
                                            { targetCommentOid: String ->
                                                highlightedCommentOid.value = targetCommentOid
                                            }
                                        },
                                    )
                                }
                            }
                        }
                        // Bottom spacing
                        Spacer(modifier = Modifier.height(48.dp))
                    }
                }
            }
        }
    }
}
