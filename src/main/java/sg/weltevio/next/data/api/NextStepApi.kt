/*
 * Declares the Retrofit endpoints for the product's next-step items: listing, detail, participant,
 * stance, opinion and like. Each is a POST with a JSON body, and each returns NextStepEnvelope
 * directly rather than the ApiResponse wrapper. The UserSession argument becomes an OkHttp request
 * tag, keyed by its type, and is not sent to the server.
 */
package sg.weltevio.next.data.api

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Tag
import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.model.NextStepDetailRequest
import sg.weltevio.next.data.model.NextStepEnvelope
import sg.weltevio.next.data.model.NextStepLikeRequest
import sg.weltevio.next.data.model.NextStepListRequest
import sg.weltevio.next.data.model.NextStepOpinionRequest
import sg.weltevio.next.data.model.NextStepParticipant
import sg.weltevio.next.data.model.NextStepStanceRequest

interface NextStepApi {
    /**
     * Code handling the request can read the owner with request.tag(UserSession::class.java).
     */
    @POST("api/v1/product/next-step/list/")
    suspend fun list(@Tag owner: UserSession, @Body body: NextStepListRequest): NextStepEnvelope

    @POST("api/v1/product/next-step/detail/")
    suspend fun detail(@Tag owner: UserSession, @Body body: NextStepDetailRequest): NextStepEnvelope

    @POST("api/v1/product/next-step/participant/")
    suspend fun participant(@Tag owner: UserSession, @Body body: NextStepParticipant): NextStepEnvelope

    @POST("api/v1/product/next-step/stance/")
    suspend fun stance(@Tag owner: UserSession, @Body body: NextStepStanceRequest): NextStepEnvelope

    @POST("api/v1/product/next-step/opinion/")
    suspend fun opinion(@Tag owner: UserSession, @Body body: NextStepOpinionRequest): NextStepEnvelope

    @POST("api/v1/product/next-step/like/")
    suspend fun like(@Tag owner: UserSession, @Body body: NextStepLikeRequest): NextStepEnvelope
}
