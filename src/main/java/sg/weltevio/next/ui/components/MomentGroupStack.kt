/*
 * Shows the moments matched to one diary as a stack of overlapping cards and lets the user reply
 * to the front one. MomentGroupStack draws up to three cards from back to front. For the front
 * card only, it reports the card's screen bounds to the guide. MomentCard keeps a like flag and a
 * dialog flag for each moment and passes both to the card content. While the dialog flag is set, a
 * reply dialog backed by a comment composer is shown; it closes on dismiss, on cancel or after a
 * successful send.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.Moment
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The matched moments of one of the user's diaries as a stack of cards, the front card on top.
 * Tapping the front card opens its moment; the line above the stack opens the user's own diary.
 * While [showGuideOverlay] is set, the front card's on-screen bounds go to [onEntryBoundsChanged]
 * for the first-run hint, as long as they lie within [guideBounds].
 */
@Composable
internal fun MomentGroupStack(
    diaryOid: String,
    moments: List<Moment>,
    diaryRepository: DiaryRepository,
    chatRepository: ChatRepository,
    onMomentClick: (Moment) -> Unit,
    onOpenMyDiary: () -> Unit,
    onNavigateToUserProfile: (String) -> Unit,
    onEntryBoundsChanged: ((Rect) -> Unit)?,
    showGuideOverlay: Boolean,
    guideBounds: Rect?,
) {
    // Padding and the 12 dp spacing apply to the header row and the stack alike.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // When diaryOid is exactly "PULL" the header row is left out and the stack gets the whole
        // column.
        if (diaryOid != "PULL") {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onOpenMyDiary)
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The count covers every moment passed in, not only the three that are drawn: five
                // moments read as 5 with three cards visible.
                Text("${moments.size} 条同频", fontFamily = wqyMicrohei, color = MaterialTheme.colorScheme.onSurface)
                Text("看看我的日记", fontFamily = wqyMicrohei, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
            }
        }
        // weight(1f) gives the stack all height left after the header and spacing, and each card's
        // fillMaxSize fills this box.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // At most two cards peek out behind the front one.
            val shown = moments.take(3)
            // Indices run from back to front so the front card, index 0, is composed last and
            // drawn over the rest; with three moments the order is 2, 1, 0.
            shown.indices.reversed().forEach { index ->
                val moment = shown[index]
                val isTop = index == 0
                // Each step back moves a card down 10 dp and shrinks it, so its lower edge peeks
                // out under the card in front.
                val cardModifier = Modifier
                    .fillMaxSize()
                    .offset(y = (index * 10).dp)
                    .graphicsLayer {
                        // Scale drops 4% per step: index 1 is drawn at 0.96 and index 2 at 0.92,
                        // around the layer's centre.
                        val scale = 1f - index * 0.04f
                        scaleX = scale
                        scaleY = scale
                    }
                    .then(
                        if (isTop && showGuideOverlay && onEntryBoundsChanged != null) {
                            // Only the front card, and only while the guide shows and a listener
                            // exists, gets a position callback; the other cards keep a plain
                            // Modifier and report nothing.
                            Modifier.onGloballyPositioned { coords ->
                                val position = coords.positionOnScreen()
                                // Bounds are in screen pixels, from the top-left corner plus the
                                // measured size: at (40, 300) with a size of 600 by 900 they span
                                // (40, 300) to (640, 1200).
                                val bounds = Rect(position.x, position.y, position.x + coords.size.width, position.y + coords.size.height)
                                // A null guideBounds lets any position through; otherwise bounds
                                // that miss the guide area are dropped and the caller keeps the
                                // last reported ones.
                                if (guideBounds == null || bounds.overlaps(guideBounds)) onEntryBoundsChanged(bounds)
                            }
                        } else {
                            Modifier
                        },
                    )
                // Keying on the oid ties each card's remembered state to its moment rather than to
                // its slot in the loop, so the state follows the moment when the list shifts.
                androidx.compose.runtime.key(moment.oid) {
                    MomentCard(
                        moment = moment,
                        isTop = isTop,
                        chatRepository = chatRepository,
                        onNavigateToUserProfile = onNavigateToUserProfile,
                        onTapCard = { onMomentClick(moment) },
                        modifier = cardModifier,
                    )
                }
            }
        }
    }
}

/**
 * One card of a moment stack: [MomentCardContent] on a card, and the reply dialog that the lit
 * card's reply button opens, which leaves a comment on the matched diary.
 */
@Composable
private fun MomentCard(
    moment: Moment,
    isTop: Boolean,
    chatRepository: ChatRepository,
    onNavigateToUserProfile: (String) -> Unit,
    onTapCard: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The local like flag starts from the moment and resets when the oid or the incoming isLiked
    // changes, so a new value from upstream replaces a local toggle.
    val localIsLiked = remember(moment.oid, moment.isLiked) { mutableStateOf(moment.isLiked) }
    // The dialog goes back to closed when the card shows a different moment.
    val showReplyDialog = remember(moment.oid) { mutableStateOf(false) }
    val primaryColor = MaterialTheme.colorScheme.primary
    val themeFill = appThemeFill()
    // The content is rebuilt only when one of these inputs changes. The two state holders are not
    // keys, but they are only replaced when a field of moment changes, and that change already
    // rebuilds the content.
    val content = remember(moment, isTop, context, onNavigateToUserProfile, onTapCard, primaryColor, themeFill) {
        MomentCardContent(
            moment, isTop, context, onNavigateToUserProfile, onTapCard, primaryColor, themeFill,
            localIsLiked, showReplyDialog,
        )
    }
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isTop) 4.dp else 1.dp),
    ) {
        // The content is invoked with the Card's column scope as its receiver.
        content(this)
    }

    if (showReplyDialog.value) {
        // This is null when the application is not NextApplication or no user is cached; the
        // composer receives it as is.
        val ownerOid = (context.applicationContext as? NextApplication)?.userStore?.cachedUser?.oid
        val replyComposer = rememberCommentComposer(
            repository = chatRepository,
            ownerOid = ownerOid,
            diaryOwnerOid = moment.matched_diary_owner_oid,
            diaryOid = moment.matched_diary_oid,
            onSuccess = { showReplyDialog.value = false },
        )
        // Both labels are rebuilt for each new composer, so they always read the composer of the
        // dialog that is open.
        val sendLabel = remember(replyComposer, primaryColor) { MomentCardSendLabel(replyComposer, primaryColor) }
        val cancelLabel = remember(replyComposer) { MomentCardCancelLabel(replyComposer) }
        // Sending is disabled while the composer is busy, so a second tap cannot start another
        // send; the dialog closes by itself only through onSuccess.
        AlertDialog(
            onDismissRequest = { showReplyDialog.value = false },
            confirmButton = {
                TextButton(onClick = { replyComposer.send() }, enabled = !replyComposer.isSending) {
                    with(sendLabel) { Content() }
                }
            },
            dismissButton = {
                TextButton(onClick = { showReplyDialog.value = false }) {
                    with(cancelLabel) { Content() }
                }
            },
            text = {
                OutlinedTextField(
                    value = replyComposer.content,
                    onValueChange = { replyComposer.content = it },
                    placeholder = { Text("说点什么…", fontFamily = wqyMicrohei) },
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }
}
