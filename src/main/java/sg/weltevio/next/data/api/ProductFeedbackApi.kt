/*
 * Declares Retrofit endpoints for a feedback conversation: opening a session, sending turns,
 * confirming or discarding a draft, and recording helpfulness and resolution, plus one call that
 * opens a next step. Every call is a suspending POST. The request object is serialized as the
 * body, and the reply is read into ApiResponse of the matching response model. Paths are relative,
 * so they resolve against the Retrofit base URL.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.POST
import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.FeedbackConfirmRequest
import sg.weltevio.next.data.model.FeedbackConfirmResponse
import sg.weltevio.next.data.model.FeedbackDiscardRequest
import sg.weltevio.next.data.model.FeedbackDiscardResponse
import sg.weltevio.next.data.model.FeedbackHelpfulnessRequest
import sg.weltevio.next.data.model.FeedbackHelpfulnessResponse
import sg.weltevio.next.data.model.FeedbackResolutionRequest
import sg.weltevio.next.data.model.FeedbackResolutionResponse
import sg.weltevio.next.data.model.FeedbackSessionRequest
import sg.weltevio.next.data.model.FeedbackSessionResponse
import sg.weltevio.next.data.model.FeedbackTurnRequest
import sg.weltevio.next.data.model.FeedbackTurnResponse
import sg.weltevio.next.data.model.NextStepOpenResponse

interface ProductFeedbackApi {
    @POST("api/v1/feedback/session/")
    suspend fun openSession(@Body request: FeedbackSessionRequest): ApiResponse<FeedbackSessionResponse>

    @POST("api/v1/feedback/turn/")
    suspend fun processTurn(@Body request: FeedbackTurnRequest): ApiResponse<FeedbackTurnResponse>

    @POST("api/v1/feedback/confirm/")
    suspend fun confirmDraft(@Body request: FeedbackConfirmRequest): ApiResponse<FeedbackConfirmResponse>

    @POST("api/v1/feedback/session/discard/")
    suspend fun discardSession(@Body request: FeedbackDiscardRequest): ApiResponse<FeedbackDiscardResponse>

    @POST("api/v1/feedback/helpfulness/")
    suspend fun recordHelpfulness(@Body request: FeedbackHelpfulnessRequest): ApiResponse<FeedbackHelpfulnessResponse>

    @POST("api/v1/feedback/resolution/")
    suspend fun recordResolution(@Body request: FeedbackResolutionRequest): ApiResponse<FeedbackResolutionResponse>

    /**
     * The body defaults to an empty map, so callers may omit it, but Retrofit still sends a body
     * produced by the converter; with a JSON converter that is an empty object.
     */
    @POST("api/v1/product/next-step/open/")
    suspend fun openNextStep(@Body request: Map<String, String> = emptyMap()): ApiResponse<NextStepOpenResponse>
}
