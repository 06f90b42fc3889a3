/*
 * Keeps one diary's comment field in step with the repository's submission map, which is keyed by
 * viewer and diary. rememberCommentComposer creates the state, restores any retained submission,
 * copies each repository update into the draft fields, assigns send, and shows the dialogs for an
 * uncertain result and for discarding. Both send and the uncertain dialog's retry go through
 * submitFromComposer, which turns each CommentSubmitResult into a state change or a toast.
 * CommentComposerStatus only reads and flags the state, so send does nothing until
 * rememberCommentComposer has run.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import sg.weltevio.next.data.repository.ChatRepository
import sg.weltevio.next.data.repository.CommentSubmitResult
import sg.weltevio.next.domain.model.CommentDraft
import sg.weltevio.next.domain.model.CommentReplyTarget
import sg.weltevio.next.domain.model.CommentSubmission
import sg.weltevio.next.domain.model.CommentSubmissionKey
import sg.weltevio.next.domain.model.CommentSubmissionStatus

/**
 * State of one diary's comment field: the typed draft, the submission the repository tracks for
 * it, and the dialogs [rememberCommentComposer] shows. Sending goes through [send], which
 * rememberCommentComposer sets.
 */
@Stable
class CommentComposer {
    /**
     * Draft text. Clearing code elsewhere compares it with a submission's draft, so text the user
     * edits after sending is left alone.
     */
    var content by mutableStateOf("")
    var replyTarget by mutableStateOf<CommentReplyTarget?>(null)
    /**
     * This flag only takes effect when the viewer owns the diary; otherwise send builds the draft
     * with no visibility.
     */
    var private by mutableStateOf(false)
    /**
     * Copy of the repository entry for this key, read by isSending and statusText.
     */
    var submission by mutableStateOf<CommentSubmission?>(null)
    /** Submission id and draft of an attempt whose outcome is unknown, awaiting the user's choice. */
    var confirmation by mutableStateOf<Pair<String, CommentDraft>?>(null)
    /**
     * CommentComposerStatus sets this, and the discard dialog clears it.
     */
    var showDiscardConfirmation by mutableStateOf(false)
    /**
     * Not Compose state. It records the last SUCCEEDED id already handled, so if the effect runs
     * again for that submission, onSuccess and the toast are not repeated.
     */
    var handledSuccessId: String? = null
    /**
     * Does nothing until rememberCommentComposer assigns it.
     */
    var send: () -> Unit = {}

    /**
     * False when there is no submission, so an empty composer can send.
     */
    val isSending: Boolean
        get() = submission?.status == CommentSubmissionStatus.SENDING

    /**
     * Null when there is nothing to show: no submission, or a status of SUCCEEDED or DISCARDED.
     */
    val statusText: String?
        get() {
            val current = submission ?: return null
            return when (current.status) {
                CommentSubmissionStatus.SENDING -> "留言发送中…"
                // Uses the repository's own message and falls back to a fixed text only when that
                // message is null.
                CommentSubmissionStatus.FAILED -> current.failureMessage ?: "留言发送失败"
                CommentSubmissionStatus.UNCERTAIN -> "留言可能已发送，请先刷新确认"
                CommentSubmissionStatus.SUCCEEDED,
                CommentSubmissionStatus.DISCARDED -> null
            }
        }
}

/**
 * Builds or reuses the composer for this viewer and diary, and reruns its effects as the
 * repository's submission map changes.
 */
@Composable
fun rememberCommentComposer(
    repository: ChatRepository,
    ownerOid: String?,
    diaryOwnerOid: String,
    diaryOid: String,
    onSuccess: (String) -> Unit = {}
): CommentComposer {
    // diaryOwnerOid is not a key here, so a change to it keeps the same composer and its draft.
    val composer = remember(repository, ownerOid, diaryOid) { CommentComposer() }
    // A null viewer becomes an empty owner id in the key; restoring is skipped for that case
    // below.
    val key = CommentSubmissionKey(ownerOid.orEmpty(), diaryOid)
    val submissions by repository.commentSubmissionStates.collectAsState()
    val submission = submissions[key]
    val context = LocalContext.current
    val latestOnSuccess by rememberUpdatedState(onSuccess)

    // Runs again whenever the key changes, so a retained submission reappears after the screen is
    // reopened.
    LaunchedEffect(repository, key) {
        if (!ownerOid.isNullOrBlank()) repository.restoreCommentSubmission(ownerOid, diaryOid)
    }
    LaunchedEffect(submission) {
        composer.submission = submission
        submission?.let {
            // Refills the field only when it is blank, so a restored draft never overwrites text
            // being typed, and a discarded draft is never brought back.
            if (composer.content.isBlank() && it.status != CommentSubmissionStatus.DISCARDED) {
                composer.content = it.draft.content
                composer.replyTarget = it.draft.replyTarget
                composer.private = it.draft.visibility == "private"
            }
            // After a discard, the field is cleared only if it still holds exactly the discarded
            // text and reply target.
            if (it.status == CommentSubmissionStatus.DISCARDED &&
                composer.content == it.draft.content && composer.replyTarget == it.draft.replyTarget
            ) {
                composer.content = ""
                composer.replyTarget = null
            }
            // Handles each success once per id: it clears the matching draft, reports the new
            // comment id, and shows a toast.
            if (it.status == CommentSubmissionStatus.SUCCEEDED && composer.handledSuccessId != it.id) {
                composer.handledSuccessId = it.id
                if (composer.content == it.draft.content &&
                    composer.replyTarget == it.draft.replyTarget
                ) {
                    composer.content = ""
                    composer.replyTarget = null
                }
                // A missing comment id is passed on as an empty string.
                latestOnSuccess(it.commentOid.orEmpty())
                Toast.makeText(context, "留言已发送", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Rebuilt only when one of its keys changes. The guard stops a second send while one is
    // SENDING and stops blank drafts.
    composer.send = remember(composer, repository, key, context, diaryOwnerOid, diaryOid, ownerOid) {
        {
            if (!composer.isSending && composer.content.isNotBlank()) {
                submitFromComposer(
                    repository,
                    key,
                    composer,
                    context,
                    CommentDraft(
                        diaryOwnerOid,
                        diaryOid,
                        composer.content,
                        composer.replyTarget,
                        // Only the diary owner may post a private comment
                        if (diaryOwnerOid == ownerOid && composer.private) "private" else null
                    )
                )
            }
        }
    }

    // Shown after CONFIRM_UNCERTAIN. Confirming resubmits the stored draft under the same
    // submission id, not the current field text.
    composer.confirmation?.let { uncertain ->
        val (submissionId, draft) = uncertain
        AlertDialog(
            onDismissRequest = { composer.confirmation = null },
            confirmButton = {
                TextButton(onClick = {
                    composer.confirmation = null
                    submitFromComposer(repository, key, composer, context, draft, submissionId)
                }) { Text("我确认未发送，继续重试") }
            },
            dismissButton = {
                TextButton(onClick = { composer.confirmation = null }) { Text("取消") }
            },
            title = { Text("留言可能已发送") },
            text = {
                Column {
                    Text("上次发送可能已经成功。请先刷新查看留言；如果已经出现，请勿再次发送。只有确认未发送时再重试。")
                    // Reads the repository's live map, not the composed value. It clears the field
                    // only while that same submission is tracked and the field still matches its
                    // draft, then acknowledges the uncertain state.
                    TextButton(onClick = {
                        val currentSubmission = repository.commentSubmissionStates.value[key]
                        if (
                            currentSubmission?.id == submissionId &&
                            composer.content == currentSubmission.draft.content &&
                            composer.replyTarget == currentSubmission.draft.replyTarget
                        ) {
                            composer.content = ""
                            composer.replyTarget = null
                        }
                        repository.acknowledgeUncertainComment(key.ownerOid, diaryOid, submissionId)
                        composer.confirmation = null
                    }) { Text("我已完成刷新，清除草稿") }
                }
            }
        )
    }

    if (composer.showDiscardConfirmation) {
        // Captured at composition, so the discard targets the submission that was shown when the
        // dialog opened.
        val retained = composer.submission
        AlertDialog(
            onDismissRequest = { composer.showDiscardConfirmation = false },
            confirmButton = {
                TextButton(onClick = {
                    retained?.let {
                        repository.discardRetainedComment(key.ownerOid, diaryOid, it.id)
                        if (
                            composer.content == it.draft.content &&
                            composer.replyTarget == it.draft.replyTarget
                        ) {
                            composer.content = ""
                            composer.replyTarget = null
                        }
                    }
                    composer.showDiscardConfirmation = false
                }) { Text("放弃草稿") }
            },
            dismissButton = {
                TextButton(onClick = { composer.showDiscardConfirmation = false }) { Text("保留") }
            },
            title = { Text("不再重试此留言？") },
            text = { Text("放弃后将不再自动重试发送这条留言。") }
        )
    }

    return composer
}

/**
 * Sends a draft and maps the result. A null submissionId starts a new attempt; an id retries an
 * uncertain one.
 */
private fun submitFromComposer(
    repository: ChatRepository,
    key: CommentSubmissionKey,
    composer: CommentComposer,
    context: Context,
    draft: CommentDraft,
    submissionId: String? = null
) {
    when (repository.submitComment(key.ownerOid, draft, submissionId)) {
        CommentSubmitResult.STARTED,
        CommentSubmitResult.ALREADY_SENDING -> {
            // Copies the entry at once, so isSending is true before the collected flow recomposes,
            // which blocks a double tap.
            composer.submission = repository.commentSubmissionStates.value[key]
        }

        CommentSubmitResult.CONFIRM_UNCERTAIN -> {
            val uncertain = repository.commentSubmissionStates.value[key]
            // Keeps the draft that was passed in, so a retry sends the same text even if the field
            // changes in the meantime.
            if (uncertain != null) composer.confirmation = uncertain.id to draft
        }

        CommentSubmitResult.BUSY -> {
            Toast.makeText(context, "还有留言正在发送，请稍后再试", Toast.LENGTH_SHORT).show()
        }

        CommentSubmitResult.ACCOUNT_CHANGED -> {
            Toast.makeText(context, "登录状态已变化，请重新打开页面后发送", Toast.LENGTH_SHORT).show()
        }

        CommentSubmitResult.INVALID_DRAFT -> {
            Toast.makeText(context, "留言请填写 1–1000 字", Toast.LENGTH_SHORT).show()
        }
    }
}

@Composable
fun CommentComposerStatus(composer: CommentComposer) {
    composer.statusText?.let {
        Text(it, style = MaterialTheme.typography.bodySmall)
    }
    // The discard action is offered only for FAILED or UNCERTAIN; a SENDING or finished submission
    // shows no button.
    if (composer.submission?.status in setOf(
            CommentSubmissionStatus.FAILED,
            CommentSubmissionStatus.UNCERTAIN
        )
    ) {
        TextButton(onClick = { composer.showDiscardConfirmation = true }) {
            Text("不再重试此留言")
        }
    }
}
