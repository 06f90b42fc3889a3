/*
 * Exception that carries the possibly null refill quota along with a required message.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.MomentRefillQuota

class MomentRefillQuotaExceededException(
    val quota: MomentRefillQuota?,
    message: String,
) : Exception(message)
