/*
 * Highlights the comment named by initialCommentOid, but only when that oid is non-blank and
 * matches a loaded comment.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState

import sg.weltevio.next.domain.model.DiaryInfo

internal fun highlightInitialComment(
    initialCommentOid: String?,
    info: DiaryInfo,
    highlightedCommentOid: MutableState<String?>,
) {
    if (initialCommentOid.isNullOrBlank()) {
        return
    }
    // With no match, any existing highlight stays as it is and is not cleared.
    if (info.comments.any { it.oid == initialCommentOid }) {
        highlightedCommentOid.value = initialCommentOid
    }
}
