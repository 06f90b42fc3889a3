package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.domain.model.Message

/**
 * Draws the back button. The exit callback is remembered so the button is not handed a new lambda
 * on every recomposition.
 */
internal class ChatDetailScreenContentLambda35_2(private val searchWindowActive: MutableState<Boolean>, private val messages: MutableState<List<Message>>, private val repository: ChatRepository, private val chatOid: String, private val searchAnchorOid: MutableState<String>, private val scope: CoroutineScope, private val listState: LazyListState, private val isFeedbackAssistant: Boolean, private val onNavigateBack: () -> Unit, private val isPro: Boolean, private val liveMessagesBeforeQuote: MutableState<List<Message>>, private val searchHasMoreAfter: MutableState<Boolean>, private val searchWindowError: MutableState<String?>, private val liveTimeline: MutableState<ChatTimelineWindow?>, private val hasMoreHistory: MutableState<Boolean>) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, flags: Int) {
        sourceInformation(composer, "C2269@102711L20,2269@102690L191:ChatDetailScreen.kt#31ctji")
        // When the caller reports no parameter changes and the composer allows skipping, the
        // previous output is kept and nothing below runs.
        if ((flags and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-1824917398, flags, -1, "sg.weltevio.next.ui.screens.ChatDetailScreenContent.<anonymous>.<anonymous> (ChatDetailScreen.kt:2269)")
        }
        composer.startReplaceGroup(-1604727302)
        sourceInformation(composer, "CC(remember):ChatDetailScreen.kt#9igjgp")
        // The callback is rebuilt only when one of these inputs changes. liveMessagesBeforeQuote,
        // searchHasMoreAfter, searchWindowError, liveTimeline and hasMoreHistory are not checked,
        // so the remembered callback keeps the state objects it first captured for those.
        val value = composer.changed(searchWindowActive) or composer.changed(messages) or composer.changedInstance(repository) or composer.changed(chatOid) or composer.changed(searchAnchorOid) or composer.changedInstance(scope) or composer.changed(listState) or composer.changed(isFeedbackAssistant) or composer.changed(onNavigateBack) or composer.changed(isPro)
        val searchWindowActive = searchWindowActive
        val liveMessagesBeforeQuote = liveMessagesBeforeQuote
        val messages = messages
        val searchAnchorOid = searchAnchorOid
        val searchHasMoreAfter = searchHasMoreAfter
        val searchWindowError = searchWindowError
        val liveTimeline = liveTimeline
        val hasMoreHistory = hasMoreHistory
        val listState = listState
        var rememberedValue = composer.rememberedValue()
        // Empty means this slot has never been written, as on the first composition, so a callback
        // is always stored at least once.
        if (value || rememberedValue == Composer.Companion.Empty) {
            val listState = listState
            var chatDetailScreenContentExitChatToList: (() -> Unit) = {
                chatDetailScreenContentExitChatToList(
                    repository, chatOid, scope, isFeedbackAssistant, onNavigateBack, isPro,
                    searchWindowActive, liveMessagesBeforeQuote, messages, searchAnchorOid, searchHasMoreAfter,
                    searchWindowError, liveTimeline, hasMoreHistory, listState
                )
            }
            composer.updateRememberedValue(chatDetailScreenContentExitChatToList)
            rememberedValue = chatDetailScreenContentExitChatToList
        }
        // The slot holds whatever was stored last, which is either the callback built just above
        // or the one from an earlier composition.
        val onClick = rememberedValue as Function0<Unit>
        composer.endReplaceGroup()
        IconButton(onClick, null, false, null, null, (`ComposableSingletons$ChatDetailScreenKt`.INSTANCE.`getLambda_1$app_pushFullRelease`()), composer, 196608, 30)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
