/*
 * Declares Retrofit endpoints as suspend functions covering chat messaging, chat lists, image and
 * voice uploads, blocking and reporting users, and diary comments and likes. Each path is
 * relative, so Retrofit resolves it against the base URL of the instance that builds the
 * interface. Every method returns an ApiResponse wrapper around its payload type. Because the
 * return type is the body rather than Response, Retrofit throws HttpException on a non-2xx status
 * instead of returning a value.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.BlockUserRequest
import sg.weltevio.next.data.model.BlockUserResponse
import sg.weltevio.next.data.model.ChatImageUploadCompleteRequest
import sg.weltevio.next.data.model.ChatImageUploadInitRequest
import sg.weltevio.next.data.model.ChatImageUploadInitResponse
import sg.weltevio.next.data.model.ChatListResponse
import sg.weltevio.next.data.model.ChatListV2Response
import sg.weltevio.next.data.model.ChatPreferencesRequest
import sg.weltevio.next.data.model.ChatVoiceUploadCompleteRequest
import sg.weltevio.next.data.model.ChatVoiceUploadInitRequest
import sg.weltevio.next.data.model.ChatVoiceUploadInitResponse
import sg.weltevio.next.data.model.CommentDiaryRequest
import sg.weltevio.next.data.model.CommentDiaryResponse
import sg.weltevio.next.data.model.DeleteChatRequest
import sg.weltevio.next.data.model.DeleteChatResponse
import sg.weltevio.next.data.model.DeleteDiaryCommentRequest
import sg.weltevio.next.data.model.DeleteDiaryCommentResponse
import sg.weltevio.next.data.model.LikeDiaryRequest
import sg.weltevio.next.data.model.LikeDiaryResponse
import sg.weltevio.next.data.model.ListBlocksResponse
import sg.weltevio.next.data.model.MessageBootstrapResponse
import sg.weltevio.next.data.model.MessageListResponse
import sg.weltevio.next.data.model.OpenChatRequest
import sg.weltevio.next.data.model.OpenChatResponse
import sg.weltevio.next.data.model.ReadChatRequest
import sg.weltevio.next.data.model.ReadChatResponse
import sg.weltevio.next.data.model.ReadLikesOnlyResponse
import sg.weltevio.next.data.model.ReportUserRequest
import sg.weltevio.next.data.model.ReportUserResponse
import sg.weltevio.next.data.model.RevokeMessageRequest
import sg.weltevio.next.data.model.RevokeMessageResponse
import sg.weltevio.next.data.model.SearchMessagesRequest
import sg.weltevio.next.data.model.SearchMessagesResponse
import sg.weltevio.next.data.model.SendMessageRequest
import sg.weltevio.next.data.model.SendMessageResponse
import sg.weltevio.next.data.model.UnblockUserRequest
import sg.weltevio.next.data.model.UnblockUserResponse

interface ChatApi {

    /**
     * When authorization is null, Retrofit leaves the Authorization header out, so only callers
     * that pass a string attach one to this request.
     */
    @POST("api/v1/chats/send/")
    suspend fun sendMessage(
        @Body request: SendMessageRequest,
        @Header("Authorization") authorization: String? = null
    ): ApiResponse<SendMessageResponse>

    /**
     * Init returns its own ChatImageUploadInitResponse, while the matching complete call below
     * returns SendMessageResponse, the same type sendMessage yields.
     */
    @POST("api/v1/chats/image/upload/init/")
    suspend fun initChatImageUpload(
        @Body request: ChatImageUploadInitRequest
    ): ApiResponse<ChatImageUploadInitResponse>

    @POST("api/v1/chats/image/upload/complete/")
    suspend fun completeChatImageUpload(
        @Body request: ChatImageUploadCompleteRequest
    ): ApiResponse<SendMessageResponse>

    /**
     * Mirrors the image upload pair: init has its own response type, and the complete call returns
     * SendMessageResponse.
     */
    @POST("api/v1/chats/voice/upload/init/")
    suspend fun initChatVoiceUpload(
        @Body request: ChatVoiceUploadInitRequest
    ): ApiResponse<ChatVoiceUploadInitResponse>

    @POST("api/v1/chats/voice/upload/complete/")
    suspend fun completeChatVoiceUpload(
        @Body request: ChatVoiceUploadCompleteRequest
    ): ApiResponse<SendMessageResponse>

    /**
     * Null query values are omitted by Retrofit, so a call with neither after nor before sends
     * only chat_oid, and a call with both sends all three.
     */
    @GET("api/v1/chats/messages/")
    suspend fun getMessages(
        @Query("chat_oid") chatOid: String,
        @Query("after") after: String? = null,
        @Query("before") before: String? = null
    ): ApiResponse<MessageListResponse>

    /**
     * Kotlin fills omitted arguments before the request is built, so a bare call sends
     * latest_limit=20, unread_before_limit=10 and unread_after_limit=100; unread_anchor_oid is
     * only sent when it is non-null.
     */
    @GET("api/v1/chats/messages/bootstrap/")
    suspend fun getMessagesBootstrap(
        @Query("chat_oid") chatOid: String,
        @Query("latest_limit") latestLimit: Int = 20,
        @Query("unread_before_limit") unreadBeforeLimit: Int = 10,
        @Query("unread_after_limit") unreadAfterLimit: Int = 100,
        @Query("unread_anchor_oid") unreadAnchorOid: String? = null
    ): ApiResponse<MessageBootstrapResponse>

    @GET("api/v1/chats/")
    suspend fun getChats(
        @Query("offset") offset: Int = 0,
        @Query("unread_only") unreadOnly: Boolean = false
    ): ApiResponse<ChatListResponse>

    /**
     * Unlike getChats, this version always sends mode and lit_fold_all, defaulting to "normal" and
     * true.
     */
    @GET("api/v1/chats/v2/")
    suspend fun getChatsV2(
        @Query("offset") offset: Int = 0,
        @Query("unread_only") unreadOnly: Boolean = false,
        @Query("mode") mode: String = "normal",
        @Query("lit_fold_all") litFoldAll: Boolean = true
    ): ApiResponse<ChatListV2Response>

    @POST("api/v1/chats/open/")
    suspend fun openChat(
        @Body request: OpenChatRequest
    ): ApiResponse<OpenChatResponse>

    /**
     * Returns OpenChatResponse, the same payload type as openChat.
     */
    @POST("api/v1/chats/preferences/")
    suspend fun updateChatPreferences(
        @Body request: ChatPreferencesRequest
    ): ApiResponse<OpenChatResponse>

    @POST("api/v1/chats/delete/")
    suspend fun deleteChat(
        @Body request: DeleteChatRequest
    ): ApiResponse<DeleteChatResponse>

    @POST("api/v1/chats/read/")
    suspend fun readChat(
        @Body request: ReadChatRequest
    ): ApiResponse<ReadChatResponse>

    @POST("api/v1/chats/revoke/")
    suspend fun revokeMessage(
        @Body request: RevokeMessageRequest
    ): ApiResponse<RevokeMessageResponse>

    @POST("api/v1/chats/messages/search/")
    suspend fun searchMessages(
        @Body request: SearchMessagesRequest
    ): ApiResponse<SearchMessagesResponse>

    @POST("api/v1/user/block/")
    suspend fun blockUser(
        @Body request: BlockUserRequest
    ): ApiResponse<BlockUserResponse>

    @POST("api/v1/user/unblock/")
    suspend fun unblockUser(
        @Body request: UnblockUserRequest
    ): ApiResponse<UnblockUserResponse>

    /**
     * Listing is a POST rather than a GET, and the body defaults to an empty map, so callers pass
     * no fields unless they choose to.
     */
    @POST("api/v1/user/blocks/")
    suspend fun listBlocks(
        @Body request: Map<String, String> = emptyMap()
    ): ApiResponse<ListBlocksResponse>

    @POST("api/v1/user/report/")
    suspend fun reportUser(
        @Body request: ReportUserRequest
    ): ApiResponse<ReportUserResponse>

    @POST("api/v1/diary/comment/delete/")
    suspend fun deleteDiaryComment(
        @Body request: DeleteDiaryCommentRequest
    ): ApiResponse<DeleteDiaryCommentResponse>

    /**
     * Like sendMessage, this is one of only two methods in the interface with a per-call
     * Authorization header, which is dropped when null.
     */
    @POST("api/v1/diary/comment/")
    suspend fun commentDiary(
        @Body request: CommentDiaryRequest,
        @Header("Authorization") authorization: String? = null
    ): ApiResponse<CommentDiaryResponse>

    /**
     * likeDiary and unlikeDiary share both request and response types and differ only in path.
     */
    @POST("api/v1/diary/like/")
    suspend fun likeDiary(
        @Body request: LikeDiaryRequest
    ): ApiResponse<LikeDiaryResponse>

    @POST("api/v1/diary/unlike/")
    suspend fun unlikeDiary(
        @Body request: LikeDiaryRequest
    ): ApiResponse<LikeDiaryResponse>

    /**
     * Sits under the chats path but, like listBlocks, posts a body that defaults to an empty map.
     */
    @POST("api/v1/chats/read_likes_only/")
    suspend fun readLikesOnly(
        @Body request: Map<String, String> = emptyMap()
    ): ApiResponse<ReadLikesOnlyResponse>
}
