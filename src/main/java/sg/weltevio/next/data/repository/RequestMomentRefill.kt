/*
 * Sends one moment refill request to the API for a diary, tagged with a client request id, and
 * returns the API response unchanged.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.ApiResponse
import sg.weltevio.next.data.model.MomentRefillRequest
import sg.weltevio.next.data.model.MomentRefillResponse

internal suspend fun requestMomentRefill(repository: DiaryRepository, diaryOid: String, clientRequestId: String): ApiResponse<MomentRefillResponse> {
    return repository.api.refillMoments(MomentRefillRequest(diaryOid, clientRequestId))
}
