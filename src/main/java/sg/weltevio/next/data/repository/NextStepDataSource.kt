/*
 * Describes the next-step backend as an interface. Every operation except isCurrent takes the
 * owning session explicitly and returns NextStepData, with list and detail paged by page number.
 * It also exposes a flow of sessions that may emit null, and a Boolean isCurrent check for a given
 * session.
 */
package sg.weltevio.next.data.repository

import kotlinx.coroutines.flow.Flow

import sg.weltevio.next.data.local.UserSession
import sg.weltevio.next.data.model.NextStepData
import sg.weltevio.next.data.model.NextStepLikeRequest
import sg.weltevio.next.data.model.NextStepOpinionRequest
import sg.weltevio.next.data.model.NextStepParticipant
import sg.weltevio.next.data.model.NextStepStanceRequest

internal interface NextStepDataSource {
    val sessions: Flow<UserSession?>
    suspend fun isCurrent(owner: UserSession): Boolean
    suspend fun list(owner: UserSession, sort: String, page: Int): NextStepData
    suspend fun detail(owner: UserSession, oid: String, page: Int): NextStepData
    suspend fun like(owner: UserSession, request: NextStepLikeRequest): NextStepData
    suspend fun stance(owner: UserSession, request: NextStepStanceRequest): NextStepData
    suspend fun opinion(owner: UserSession, request: NextStepOpinionRequest): NextStepData
    suspend fun participant(owner: UserSession, request: NextStepParticipant): NextStepData
}
