/*
 * Request body for a feedback session that carries only the client context.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackSessionRequest(@SerializedName("client_context") val clientContext: FeedbackClientContextDto)
