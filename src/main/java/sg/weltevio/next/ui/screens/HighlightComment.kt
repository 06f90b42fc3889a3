/*
 * Scrolls the comment with the given oid into view after a 120 ms delay. It does nothing when the
 * oid is null or blank or matches no comment in the list.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay
import sg.weltevio.next.domain.model.Comment

@OptIn(ExperimentalFoundationApi::class)
private suspend fun highlightComment(
    highlightedCommentOid: String?,
    comments: List<Comment>,
    bringIntoViewRequesters: Map<String, BringIntoViewRequester>
) {
    if (highlightedCommentOid.isNullOrBlank()) return
    if (comments.none { it.oid == highlightedCommentOid }) return
    delay(120)
    // When no requester is registered under the oid, nothing is scrolled.
    bringIntoViewRequesters[highlightedCommentOid]?.bringIntoView()
}
