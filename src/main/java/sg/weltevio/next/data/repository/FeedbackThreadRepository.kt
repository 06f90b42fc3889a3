/*
 * Wraps the feedback-ticket network calls (paging tickets, loading a thread, sending text replies,
 * and uploading and attaching screenshots) so that each returns a Result tied to the account that
 * started it. Each request method runs inside perform. It checks that the owner is still the
 * signed-in session, runs the call, records a success or failure diagnostic, and reports late
 * failures as an account change. Every response passes through unwrap, which checks the owner
 * again and rejects bad envelopes and business errors. Screenshots take two steps: uploadImage
 * first, then completeImage with its result.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.api.FeedbackThreadApi
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.data.api.accountBoundClient
import sg.weltevio.next.data.local.FeedbackClientContextFactory
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.local.UserStore
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.ChatImageUploadInitRequest
import sg.weltevio.next.data.model.FeedbackThreadDetailRequest
import sg.weltevio.next.data.model.FeedbackThreadImageCompleteRequest
import sg.weltevio.next.data.model.FeedbackThreadListRequest
import sg.weltevio.next.data.model.FeedbackThreadReplyDto
import sg.weltevio.next.data.model.FeedbackThreadReplyRequest
import sg.weltevio.next.domain.model.FeedbackThreadDetail
import sg.weltevio.next.domain.model.FeedbackThreadPage
import sg.weltevio.next.domain.model.FeedbackThreadReply
import sg.weltevio.next.domain.model.FeedbackThreadUploadedImage

class FeedbackThreadRepository(
    private val api: FeedbackThreadApi,
    private val userStore: UserStore,
    private val chatRepository: ChatRepository,
    private val contextFactory: FeedbackClientContextFactory,
    private val diagnosticsStore: FeedbackDiagnosticsStore
) {
    /**
     * Exposes the store's session flow unchanged so callers can react to sign-in and sign-out.
     */
    val sessions: Flow<UserSession?> = userStore.session

    /**
     * Reads only the latest emitted session and compares it with ==, so any session equal to the
     * owner counts as still current.
     */
    suspend fun isCurrent(owner: UserSession): Boolean = userStore.session.first() == owner

    suspend fun list(
        owner: UserSession,
        page: Int,
        needsReplyOnly: Boolean
    ): Result<FeedbackThreadPage> = perform(owner, "feedback.tickets", "/api/v1/feedback/tickets/") {
        // A page of 0 or below is sent as page 1. Without needsReplyOnly, the list filter is
        // "all".
        api.tickets(
            owner,
            FeedbackThreadListRequest(
                page = page.coerceAtLeast(1),
                filter = if (needsReplyOnly) "needs_reply" else "all"
            )
        ).unwrap(owner) { it.error to it.msg }.toDomain()
    }

    suspend fun detail(
        owner: UserSession,
        ticketOid: String,
        before: String?
    ): Result<FeedbackThreadDetail> = perform(owner, "feedback.ticket.detail", "/api/v1/feedback/tickets/detail/") {
        // A null domain result is turned into an error rather than returned. before is passed
        // through as given, including null.
        val detail = api.detail(
            owner,
            FeedbackThreadDetailRequest(ticketOid = ticketOid, before = before)
        ).unwrap(owner) { it.error to it.msg }.toDomain()
            ?: throw FeedbackThreadException("反馈详情暂时没有加载出来，请重试。")
        // Rejects a response for a different ticket. For example, asking for ticket "a" and
        // getting "b" fails instead of showing the wrong thread.
        if (detail.ticket.oid != ticketOid) {
            throw FeedbackThreadException("服务返回的反馈单不是这一张")
        }
        detail
    }

    suspend fun reply(
        owner: UserSession,
        ticketOid: String,
        text: String,
        requestId: String
    ): Result<FeedbackThreadReply> = perform(owner, "feedback.ticket.reply", "/api/v1/feedback/tickets/reply/") {
        // requestId travels as clientMsgId, and a fresh client context is built on each call with
        // the owner's user oid.
        replyResult(
            owner,
            ticketOid,
            api.reply(
                owner,
                FeedbackThreadReplyRequest(
                    ticketOid = ticketOid,
                    text = text,
                    clientMsgId = requestId,
                    clientContext = contextFactory.create(SCREEN, ownerId = owner.userOid)
                )
            )
        )
    }

    suspend fun uploadImage(
        owner: UserSession,
        chatOid: String,
        requestId: String,
        payload: ChatImageUploadPayload
    ): Result<FeedbackThreadUploadedImage> =
        perform(owner, "feedback.ticket.image.upload", "/api/v1/chats/image/upload/init/") {
            // The original image is cleared from the payload and requestOriginal is false, so the
            // server is only asked for thumbnail and preview upload slots.
            val init = api.initImage(
                owner,
                ChatImageUploadInitRequest(
                    chatOid = chatOid,
                    clientMsgId = requestId,
                    uploads = chatRepository.buildChatImageUploadMeta(payload.copy(original = null)),
                    requestOriginal = false
                )
            ).unwrap(owner) { it.error to it.msg }
            // A missing or blank imageOid fails before any bytes are sent.
            val imageOid = init.imageOid?.takeIf { it.isNotBlank() }
                ?: throw FeedbackThreadException("截图上传没有准备好，请重试。")
            // Kinds are lowercased so "Thumbnail" matches "thumbnail". If a kind appears twice,
            // associateBy keeps the last entry.
            val uploads = init.uploads.associateBy { it.kind.lowercase() }
            // Both slots must exist, so a missing preview slot fails the whole upload before the
            // thumbnail is sent. Uploads run in this order: thumbnail, then preview.
            val targets = listOf(
                uploads["thumbnail"] to payload.thumbnail,
                uploads["preview"] to payload.preview
            ).map { (upload, data) ->
                (upload ?: throw FeedbackThreadException("截图上传没有准备好，请重试。")) to data
            }
            // Records kinds as the server spelled them, not the lowercased map keys, and only
            // after each upload call returns.
            val uploadedKinds = ArrayList<String>()
            for ((upload, data) in targets) {
                // Stop uploading as soon as the signed-in account changes.
                if (!isCurrent(owner)) throw FeedbackThreadAccountChangedException()
                // Upload progress is ignored here.
                chatRepository.uploadSignedChatImageVariant(upload, data) { _ -> }
                uploadedKinds.add(upload.kind)
            }
            // Checks once more after the last upload, so an account switch during the preview
            // upload is not reported as success.
            if (!isCurrent(owner)) throw FeedbackThreadAccountChangedException()
            FeedbackThreadUploadedImage(imageOid, uploadedKinds)
        }

    suspend fun completeImage(
        owner: UserSession,
        ticketOid: String,
        chatOid: String,
        image: FeedbackThreadUploadedImage,
        requestId: String
    ): Result<FeedbackThreadReply> =
        perform(owner, "feedback.ticket.image", "/api/v1/feedback/tickets/image/complete/") {
            // The image must come from uploadImage for the same chat. Its uploadedKinds tell the
            // server which variants were sent.
            replyResult(
                owner,
                ticketOid,
                api.completeImage(
                    owner,
                    FeedbackThreadImageCompleteRequest(
                        ticketOid = ticketOid,
                        chatOid = chatOid,
                        imageOid = image.imageOid,
                        uploadedKinds = image.uploadedKinds,
                        clientMsgId = requestId,
                        clientContext = contextFactory.create(SCREEN, ownerId = owner.userOid)
                    )
                )
            )
        }

    /**
     * Shared by reply and completeImage: a null reply or a reply for another ticket becomes a
     * FeedbackThreadException.
     */
    private suspend fun replyResult(
        owner: UserSession,
        ticketOid: String,
        response: ApiResponse<FeedbackThreadReplyDto>
    ): FeedbackThreadReply {
        val reply = response.unwrap(owner) { it.error to it.msg }.toDomain()
            ?: throw FeedbackThreadException("补充已发出，但暂时没有返回结果，请刷新看看。")
        if (reply.ticket.oid != ticketOid) {
            throw FeedbackThreadException("服务返回的反馈单不是这一张")
        }
        return reply
    }

    /**
     * Checks run in a fixed order: owner, then the envelope code, then the presence of data, then
     * the business code taken from the payload by status. Checking the owner first means a
     * response is never interpreted for an account that is no longer signed in. For example, code
     * 0 with error 3 and a blank msg in the payload throws with the envelope's msg instead.
     */
    private suspend fun <T> ApiResponse<T>.unwrap(
        owner: UserSession,
        status: (T) -> Pair<Int, String?>
    ): T {
        if (!isCurrent(owner)) throw FeedbackThreadAccountChangedException()
        if (code != 0) throw FeedbackThreadException(msg.orEmpty())
        val payload = data ?: throw FeedbackThreadException("服务暂时没有返回数据")
        val (businessCode, businessMessage) = status(payload)
        if (businessCode != 0) throw FeedbackThreadException(businessMessage?.takeIf { it.isNotBlank() } ?: msg.orEmpty())
        return payload
    }

    /**
     * The owner check before block means a call started for a stale session does no network work
     * at all.
     */
    private suspend fun <T> perform(
        owner: UserSession,
        operation: String,
        endpoint: String,
        block: suspend () -> T
    ): Result<T> = try {
        if (!isCurrent(owner)) throw FeedbackThreadAccountChangedException()
        val value = block()
        record(operation, endpoint, "success")
        Result.success(value)
    } catch (e: Exception) {
        // Called before anything is recorded or wrapped.
        e.rethrowIfCancellation()
        record(operation, endpoint, "failed")
        when {
            e is FeedbackThreadAccountChangedException -> Result.failure(e)
            // Any other failure seen after the account changed is reported as an account change
            // rather than as the underlying error.
            !isCurrent(owner) -> Result.failure(FeedbackThreadAccountChangedException())
            else -> Result.failure(e)
        }
    }

    /**
     * Wrapped in runCatching so a diagnostics failure can never alter the call's Result. The
     * method is always recorded as POST.
     */
    private fun record(operation: String, endpoint: String, result: String) {
        runCatching {
            diagnosticsStore.record(
                category = "network",
                name = operation,
                result = result,
                metadata = mapOf("endpoint" to endpoint, "method" to "POST")
            )
        }
    }

    companion object {
        private const val SCREEN = "feedback_ticket_detail"

        /**
         * Volatile plus the second null check inside synchronized make get build at most one
         * instance across threads.
         */
        @Volatile
        private var shared: FeedbackThreadRepository? = null

        fun get(app: NextApplication): FeedbackThreadRepository =
            shared ?: synchronized(this) {
                shared ?: create(app).also { shared = it }
            }

        private fun create(app: NextApplication): FeedbackThreadRepository {
            // Uses the account-bound client built from the app's user store, with Gson conversion
            // for request and response bodies.
            val retrofit = Retrofit.Builder()
                .baseUrl(NetworkModule.BASE_URL)
                .client(accountBoundClient(app.userStore))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            return FeedbackThreadRepository(
                api = retrofit.create(FeedbackThreadApi::class.java),
                userStore = app.userStore,
                chatRepository = app.chatRepository,
                contextFactory = FeedbackClientContextFactory(app.feedbackDiagnosticsStore) { app.userStore.storeFlavor },
                diagnosticsStore = app.feedbackDiagnosticsStore
            )
        }
    }
}
