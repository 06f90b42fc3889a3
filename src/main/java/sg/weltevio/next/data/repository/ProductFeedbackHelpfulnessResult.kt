/*
 * Holds an event id and helpfulness value, while recordedAt and message are nullable and have no
 * defaults.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.ProductAssistantHelpfulnessValue

data class ProductFeedbackHelpfulnessResult(
    val eventOid: String,
    val value: ProductAssistantHelpfulnessValue,
    val recordedAt: Long?,
    val message: Message?
)
