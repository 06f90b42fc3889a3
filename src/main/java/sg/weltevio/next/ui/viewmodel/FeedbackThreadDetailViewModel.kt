/*
 * Keeps one FeedbackThreadDetailUiState in a StateFlow, which every method reads and replaces by
 * copy. Loads and sends run in viewModelScope and write their results back into that state.
 * saveDraft persists the reply draft on each change, so initialState can restore the text, the
 * attachment filename and the request ids when the screen reopens. send() runs sendImage and then
 * sendText in one coroutine, and each of them ends in applyReply. An exception from either stops
 * the rest and becomes sendError. Loaded pages, replies and resolution results reach the message
 * list only through mergeMessages.
 */
package sg.weltevio.next.ui.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sg.weltevio.next.data.local.FeedbackThreadDraftStore
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.repository.ChatImageUploadPayload
import sg.weltevio.next.data.repository.ChatImageVariantPayload
import sg.weltevio.next.data.repository.FeedbackThreadRepository
import sg.weltevio.next.data.repository.ProductFeedbackRepository
import sg.weltevio.next.domain.model.FeedbackResolutionValue
import sg.weltevio.next.domain.model.FeedbackThreadDraft
import sg.weltevio.next.domain.model.FeedbackThreadReply
import sg.weltevio.next.domain.model.FeedbackThreadUploadedImage
import sg.weltevio.next.domain.model.Message

/**
 * One feedback ticket's thread: loads the messages, keeps the reply draft in
 * [FeedbackThreadDraftStore], and sends a screenshot and then text. A send that failed keeps its
 * request ids in the draft, so a retry cannot post the same reply twice.
 */
class FeedbackThreadDetailViewModel(
    private val app: Application,
    private val repository: FeedbackThreadRepository,
    private val productFeedbackRepository: ProductFeedbackRepository,
    private val draftStore: FeedbackThreadDraftStore,
    private val owner: UserSession,
    private val ticketOid: String,
) : ViewModel() {
    private val _state = MutableStateFlow(initialState())
    val state: StateFlow<FeedbackThreadDetailUiState> = _state.asStateFlow()

    /**
     * The draft is read synchronously from the store while the ViewModel is being built. If the
     * draft already holds an uploaded image oid, imageUploadStarted starts as true, which locks
     * clearAttachment.
     */
    private fun initialState(): FeedbackThreadDetailUiState {
        val draft = draftStore.load(owner.userOid, ticketOid)
        return FeedbackThreadDetailUiState(
            draft = draft,
            attachment = draft.imageFilename?.let(draftStore::imageFile),
            imageUploadStarted = draft.imageOid != null,
        )
    }

    /** Loads the newest page of the thread. */
    fun load() {
        // One load at a time; a second call while loading is ignored. loadOlder shares the same
        // flag.
        if (_state.value.loading) return
        _state.value = _state.value.copy(loading = true, loadError = null)
        viewModelScope.launch {
            repository.detail(owner, ticketOid, before = null)
                .onSuccess { detail ->
                    val current = _state.value
                    // The newest page is merged into any messages already shown rather than
                    // replacing them.
                    _state.value = current.copy(
                        ticket = detail.ticket,
                        messages = mergeMessages(current.messages, detail.messages),
                        hasMore = if (current.messages.isEmpty()) detail.hasMore else current.hasMore,
                        loading = false,
                        scrollToLatest = current.scrollToLatest + 1,
                    )
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(loading = false, loadError = messageOf(error, "反馈详情暂时没有加载出来，请重试。"))
                }
        }
    }

    /** Loads the page before the oldest message shown. */
    fun loadOlder() {
        // The oldest shown message's oid is the paging cursor. With no messages there is nothing
        // to page from, so the call returns before the loading check.
        val current = _state.value
        val oldest = current.messages.firstOrNull()?.oid ?: return
        if (current.loading || !current.hasMore) return
        _state.value = current.copy(loading = true, loadError = null)
        viewModelScope.launch {
            repository.detail(owner, ticketOid, before = oldest)
                .onSuccess { detail ->
                    _state.value = _state.value.copy(
                        messages = mergeMessages(_state.value.messages, detail.messages),
                        hasMore = detail.hasMore,
                        loading = false,
                    )
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(loading = false, loadError = messageOf(error, "更早的沟通没有加载出来，请重试。"))
                }
        }
    }

    /**
     * Writes the edited text through saveDraft, so it is persisted as soon as it is typed.
     */
    fun updateDraft(text: String) {
        // Longer text is cut at the draft's code point limit.
        val limited = if (text.codePointCount(0, text.length) > FeedbackThreadDraft.MAX_TEXT_CODE_POINTS) {
            // The cut is measured in code points, not chars. An emoji takes two chars but one code
            // point, so it is never split in half at the limit.
            text.substring(0, text.offsetByCodePoints(0, FeedbackThreadDraft.MAX_TEXT_CODE_POINTS))
        } else {
            text
        }
        saveDraft(_state.value.draft.copy(text = limited))
    }

    /** Copies the picked screenshot into the draft's storage, so it survives the picker's grant. */
    fun attachImage(uri: Uri) {
        // canPickImage decides whether a new screenshot may be taken; reading starts only if it
        // allows one.
        if (!_state.value.canPickImage) return
        _state.value = _state.value.copy(readingImage = true, sendError = null)
        viewModelScope.launch {
            val filename = runCatching {
                withContext(Dispatchers.IO) {
                    // The whole stream is read into memory on the IO dispatcher. A null stream
                    // becomes an IOException, so it reaches onFailure like any read error.
                    val bytes = app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw IOException("截图没有读取成功")
                    // The bytes are stored by the draft store, and the filename it returns is what
                    // the draft keeps.
                    draftStore.writeImage(bytes)
                }
            }
            filename
                .onSuccess { name ->
                    saveDraft(_state.value.draft.copy(imageFilename = name))
                    _state.value = _state.value.copy(readingImage = false, attachment = draftStore.imageFile(name))
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(readingImage = false, sendError = messageOf(error, "截图没有读取成功"))
                }
        }
    }

    fun clearAttachment() {
        val current = _state.value
        // This is refused while sending, and also once an upload is recorded, so the file that
        // upload came from is not deleted under it.
        if (current.sending || current.imageUploadStarted) return
        draftStore.deleteImage(current.draft.imageFilename)
        saveDraft(current.draft.imageCleared())
        _state.value = _state.value.copy(attachment = null)
    }

    /** Sends the screenshot first, then the text; each part that succeeds is cleared at once. */
    fun send() {
        val current = _state.value
        // Nothing is sent until the ticket is loaded, since the image upload needs its chatOid.
        val ticket = current.ticket ?: return
        if (!current.canSend) return
        _state.value = current.copy(sending = true, sendError = null)
        viewModelScope.launch {
            // Both parts run inside one runCatching. If sendImage throws, the text is not
            // attempted, and that error alone becomes sendError.
            val failure = runCatching {
                if (_state.value.draft.hasImage) sendImage(ticket.chatOid)
                // The text is read after the image part finishes, so edits made in the meantime
                // are included.
                val text = _state.value.draft.outgoingText
                if (text.isNotEmpty()) sendText(text)
            }.exceptionOrNull()
            _state.value = _state.value.copy(
                sending = false,
                sendError = failure?.let { messageOf(it, "补充没有发送成功，请重试。") },
            )
        }
    }

    /** Records the user's answer on a resolution card in this thread. */
    fun submitResolution(messageOid: String, eventOid: String, value: FeedbackResolutionValue, comment: String) {
        // Only one resolution is recorded at a time. resolutionEventOid also marks which card is
        // being submitted until the call ends.
        if (_state.value.resolutionEventOid != null) return
        _state.value = _state.value.copy(resolutionEventOid = eventOid, sendError = null)
        viewModelScope.launch {
            productFeedbackRepository.recordResolution(messageOid, eventOid, value, comment, SCREEN)
                .onSuccess { result ->
                    _state.value = _state.value.copy(
                        messages = mergeMessages(_state.value.messages, listOf(result.message)),
                        resolutionEventOid = null,
                        updates = _state.value.updates + 1,
                    )
                }
                .onFailure { error ->
                    _state.value = _state.value.copy(
                        resolutionEventOid = null,
                        sendError = messageOf(error, "反馈结果没有保存成功，请稍后重试。"),
                    )
                }
        }
    }

    private suspend fun sendImage(chatOid: String) {
        // A fresh UUID generator is handed to the draft, and the resulting draft is saved before
        // any network call.
        var draft = _state.value.draft.beginImageSend { UUID.randomUUID().toString() }
        saveDraft(draft)
        _state.value = _state.value.copy(imageUploadStarted = true)
        // If the draft holds no image request id, the image part ends here and send() goes on to
        // the text.
        val requestId = draft.imageRequestId ?: return
        // An image oid already in the draft means the upload was done before. It is reused with
        // its recorded kinds, or DEFAULT_UPLOADED_KINDS, instead of uploading again.
        val uploaded = draft.imageOid?.let {
            FeedbackThreadUploadedImage(it, draft.uploadedKinds ?: FeedbackThreadDraft.DEFAULT_UPLOADED_KINDS)
        } ?: run {
            val file = draft.imageFilename?.let(draftStore::imageFile) ?: throw IOException("截图已丢失，请重新选择")
            // Decoding and scaling are CPU work, so they run on the Default dispatcher.
            val payload = withContext(Dispatchers.Default) { buildImagePayload(file) }
            // getOrThrow turns a failed upload into the exception that send() catches.
            val image = repository.uploadImage(owner, chatOid, requestId, payload).getOrThrow()
            draft = draft.imageUploaded(image)
            // The upload result is saved before completeImage, so it is not lost if that call
            // fails.
            saveDraft(draft)
            image
        }
        val reply = repository.completeImage(owner, ticketOid, chatOid, uploaded, requestId).getOrThrow()
        // The local file is deleted only after completeImage succeeds.
        draftStore.deleteImage(draft.imageFilename)
        // imageCleared is applied to the state's current draft, not the local copy, so text typed
        // during the upload is kept.
        saveDraft(_state.value.draft.imageCleared())
        _state.value = _state.value.copy(attachment = null, imageUploadStarted = false)
        applyReply(reply)
    }

    private suspend fun sendText(text: String) {
        // The text request id is taken from the draft and saved before the reply call.
        val draft = _state.value.draft.beginTextSend(text) { UUID.randomUUID().toString() }
        saveDraft(draft)
        val requestId = draft.textRequestId ?: return
        val reply = repository.reply(owner, ticketOid, text, requestId).getOrThrow()
        // textDelivered is applied to the current draft for the same reason as imageCleared above.
        saveDraft(_state.value.draft.textDelivered())
        applyReply(reply)
    }

    /**
     * Both counters only grow, so observers see a new value after each reply. scrollToLatest moves
     * the list to the newest message.
     */
    private fun applyReply(reply: FeedbackThreadReply) {
        val current = _state.value
        _state.value = current.copy(
            ticket = reply.ticket,
            messages = mergeMessages(current.messages, listOf(reply.message)),
            scrollToLatest = current.scrollToLatest + 1,
            updates = current.updates + 1,
        )
    }

    /**
     * The store is written before the state, under the user's oid and the ticket oid.
     */
    private fun saveDraft(draft: FeedbackThreadDraft) {
        draftStore.save(owner.userOid, ticketOid, draft)
        _state.value = _state.value.copy(draft = draft)
    }

    private companion object {
        const val SCREEN = "feedback_ticket_detail"

        /** Messages keyed by oid, a newer copy replacing an older one, oldest first. */
        fun mergeMessages(current: List<Message>, incoming: List<Message>): List<Message> =
            (current.associateBy { it.oid } + incoming.associateBy { it.oid }).values.sortedBy { it.createdAt }

        /**
         * A blank or missing exception message falls back to the given Chinese text.
         */
        fun messageOf(error: Throwable, fallback: String): String =
            error.message?.takeIf { it.isNotBlank() } ?: fallback

        /** The thumbnail (long side 320 px) and preview (long side 1600 px) the upload sends. */
        fun buildImagePayload(file: File): ChatImageUploadPayload {
            // decodeFile returns null for an unreadable file, and that becomes an IOException.
            val bitmap = BitmapFactory.decodeFile(file.path) ?: throw IOException("截图无法读取，请重新选择")
            try {
                return ChatImageUploadPayload(
                    thumbnail = variant(bitmap, 320),
                    preview = variant(bitmap, 1600),
                    original = null,
                )
            } finally {
                // The decoded bitmap is recycled only after both variants are built from it.
                bitmap.recycle()
            }
        }

        fun variant(bitmap: Bitmap, maxSide: Int): ChatImageVariantPayload {
            // The scale is capped at 1, so images are only shrunk. For example, 4000×3000 gives
            // 320×240 for the thumbnail and 1600×1200 for the preview, while a 300×200 image stays
            // as it is.
            val scale = minOf(1f, maxSide.toFloat() / maxOf(bitmap.width, bitmap.height))
            val scaled = if (scale < 1f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1),
                    true,
                )
            } else {
                bitmap
            }
            val output = ByteArrayOutputStream()
            // Every variant is re-encoded as JPEG at quality 85, whatever the source format.
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, output)
            val payload = ChatImageVariantPayload(output.toByteArray(), "image/jpeg", scaled.width, scaled.height)
            // Only a scaled copy is recycled here, because the source bitmap is still needed for
            // the next variant.
            if (scaled !== bitmap) scaled.recycle()
            return payload
        }
    }
}
