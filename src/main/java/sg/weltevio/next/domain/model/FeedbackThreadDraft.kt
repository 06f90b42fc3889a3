package sg.weltevio.next.domain.model

data class FeedbackThreadDraft(
    val text: String = "",
    val pendingText: String? = null,
    val textRequestId: String? = null,
    val imageFilename: String? = null,
    val imageRequestId: String? = null,
    val imageOid: String? = null,
    /**
     * Which image tiers the server holds for [imageOid].
     */
    val uploadedKinds: List<String>? = null,
) {
    /**
     * Request ids and uploadedKinds are not checked here.
     */
    fun isEmpty(): Boolean =
        text.isEmpty() && pendingText == null && imageFilename == null && imageOid == null

    /**
     * The text to send: the in-flight `pendingText` while a send is pending,
     * otherwise the trimmed [text].
     */
    val outgoingText: String get() = pendingText ?: text.trim()

    /** Whether a picked image is staged or already on the server. */
    val hasImage: Boolean get() = imageFilename != null || imageOid != null

    /**
     * The existing textRequestId is kept, so resending the same draft reuses one id and
     * newRequestId runs only when none is set. A new text replaces pendingText but keeps that id.
     */
    fun beginTextSend(text: String, newRequestId: () -> String): FeedbackThreadDraft {
        return copy(
            pendingText = text,
            textRequestId = textRequestId ?: newRequestId(),
        )
    }

    /**
     * This clears the id too, so the next send starts with a fresh one.
     */
    fun textDelivered(): FeedbackThreadDraft {
        return copy(text = "", pendingText = null, textRequestId = null)
    }

    /**
     * Like text sends, a retry keeps the first image request id.
     */
    fun beginImageSend(newRequestId: () -> String): FeedbackThreadDraft {
        return copy(imageRequestId = imageRequestId ?: newRequestId())
    }

    fun imageUploaded(image: FeedbackThreadUploadedImage): FeedbackThreadDraft {
        return copy(
            imageOid = image.imageOid,
            uploadedKinds = image.uploadedKinds,
        )
    }

    /**
     * All image fields are reset together, so a newly picked image gets a new request id.
     */
    fun imageCleared(): FeedbackThreadDraft {
        return copy(
            imageFilename = null,
            imageRequestId = null,
            imageOid = null,
            uploadedKinds = null,
        )
    }

    companion object {
        const val MAX_TEXT_CODE_POINTS = 8000
        val DEFAULT_UPLOADED_KINDS = listOf("thumbnail", "preview")
    }
}
