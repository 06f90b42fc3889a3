/*
 * Declares the Retrofit endpoints for friend relationships: sending a request by code or directly,
 * listing pending requests and acting on one, listing and removing friends, and setting a remark.
 * Each call is a suspend function whose JSON reply Gson decodes into an ApiResponse wrapper.
 * NetworkModule.provideFriendApi builds it on BASE_URL with the shared client, so every call
 * carries the stored token header.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.FriendActionResponse
import sg.weltevio.next.data.model.HandleFriendRequestRequest
import sg.weltevio.next.data.model.ListFriendRequestsResponse
import sg.weltevio.next.data.model.ListFriendsResponse
import sg.weltevio.next.data.model.RemoveFriendRequest
import sg.weltevio.next.data.model.RequestFriendByCodeRequest
import sg.weltevio.next.data.model.RequestFriendRequest
import sg.weltevio.next.data.model.SetFriendRemarkRequest

interface FriendApi {
    /**
     * The path has no leading slash, so Retrofit resolves it against the base URL's path rather
     * than the host root.
     */
    @POST("api/v1/friends/request/by_code/")
    suspend fun requestFriendByCode(@Body request: RequestFriendByCodeRequest): ApiResponse<FriendActionResponse>

    @POST("api/v1/friends/request/")
    suspend fun requestFriend(@Body request: RequestFriendRequest): ApiResponse<FriendActionResponse>

    @GET("api/v1/friends/requests/")
    suspend fun listFriendRequests(): ApiResponse<ListFriendRequestsResponse>

    /**
     * Retrofit places requestOid into the path URL-encoded, so slashes or spaces in it stay within
     * that one segment.
     */
    @POST("api/v1/friends/request/{request_oid}/action/")
    suspend fun handleFriendRequest(
        @Path("request_oid") requestOid: String,
        @Body request: HandleFriendRequestRequest
    ): ApiResponse<FriendActionResponse>

    @GET("api/v1/friends/list/")
    suspend fun listFriends(): ApiResponse<ListFriendsResponse>

    @POST("api/v1/friends/remove/")
    suspend fun removeFriend(@Body request: RemoveFriendRequest): ApiResponse<FriendActionResponse>

    @POST("api/v1/friends/remark/")
    suspend fun setFriendRemark(@Body request: SetFriendRemarkRequest): ApiResponse<FriendActionResponse>
}
