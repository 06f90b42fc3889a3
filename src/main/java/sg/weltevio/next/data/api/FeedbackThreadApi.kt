/*
 * Declares the feedback-ticket calls as Retrofit suspend POSTs that list tickets, load one ticket,
 * post a reply and attach an image. Each call carries a UserSession through @Tag, which Retrofit
 * stores on the outgoing OkHttp request, keyed by the UserSession type, for interceptors to read.
 * The tag itself adds no header or body field.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag

import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.ChatImageUploadInitRequest
import sg.weltevio.next.data.model.ChatImageUploadInitResponse
import sg.weltevio.next.data.model.FeedbackThreadDetailDto
import sg.weltevio.next.data.model.FeedbackThreadDetailRequest
import sg.weltevio.next.data.model.FeedbackThreadImageCompleteRequest
import sg.weltevio.next.data.model.FeedbackThreadListDto
import sg.weltevio.next.data.model.FeedbackThreadListRequest
import sg.weltevio.next.data.model.FeedbackThreadReplyDto
import sg.weltevio.next.data.model.FeedbackThreadReplyRequest

interface FeedbackThreadApi {
    @POST("api/v1/feedback/tickets/")
    suspend fun tickets(
        @Tag owner: UserSession,
        @Body body: FeedbackThreadListRequest,
    ): ApiResponse<FeedbackThreadListDto>

    @POST("api/v1/feedback/tickets/detail/")
    suspend fun detail(
        @Tag owner: UserSession,
        @Body body: FeedbackThreadDetailRequest,
    ): ApiResponse<FeedbackThreadDetailDto>

    @POST("api/v1/feedback/tickets/reply/")
    suspend fun reply(
        @Tag owner: UserSession,
        @Body body: FeedbackThreadReplyRequest,
    ): ApiResponse<FeedbackThreadReplyDto>

    /**
     * Image upload starts at the chat image init path but finishes at a ticket path. completeImage
     * decodes to FeedbackThreadReplyDto, the same type that reply returns.
     */
    @POST("api/v1/chats/image/upload/init/")
    suspend fun initImage(
        @Tag owner: UserSession,
        @Body body: ChatImageUploadInitRequest,
    ): ApiResponse<ChatImageUploadInitResponse>

    @POST("api/v1/feedback/tickets/image/complete/")
    suspend fun completeImage(
        @Tag owner: UserSession,
        @Body body: FeedbackThreadImageCompleteRequest,
    ): ApiResponse<FeedbackThreadReplyDto>
}
