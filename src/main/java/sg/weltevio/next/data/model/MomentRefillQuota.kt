/*
 * Refill quota counters and a pro flag, each defaulting to zero or false when built through the
 * Kotlin constructor.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class MomentRefillQuota(
    val used: Int = 0,
    val included: Int = 0,
    @SerializedName("purchased_remaining") val purchasedRemaining: Int = 0,
    @SerializedName("is_pro") val isPro: Boolean = false
)
