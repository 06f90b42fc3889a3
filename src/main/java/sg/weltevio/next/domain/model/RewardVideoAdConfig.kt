/*
 * Models rewarded-video ad settings parsed from snake_case JSON keys, and resolves per-resource
 * unlock settings: unlockConfigFor takes a case-insensitive resourceUnlocks entry and fills each
 * missing value from the global fields.
 */
package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

data class RewardVideoAdConfig(
    val enabled: Boolean = true,
    @SerializedName("daily_free_pull_count") val dailyFreePullCount: Int = 3,
    @SerializedName("pro_daily_pull_count") val proDailyPullCount: Int = 20,
    @SerializedName("unlock_pull_count") val unlockPullCount: Int = 3,
    @SerializedName("unlock_echo_refill_count") val unlockEchoRefillCount: Int? = null,
    @SerializedName("unlock_voice_count") val unlockVoiceCount: Int? = null,
    @SerializedName("unlock_chat_original_count") val unlockChatOriginalCount: Int? = null,
    @SerializedName("code_id") val codeId: String? = null,
    @SerializedName("resource_unlocks") val resourceUnlocks: Map<String, ResourceUnlockConfig>? = null
) {
    /**
     * Negative configured quotas are clamped to 0.
     */
    fun dailyPullCount(isPro: Boolean): Int {
        val quota = if (isPro) proDailyPullCount else dailyFreePullCount
        return quota.coerceAtLeast(0)
    }

    /**
     * Fallback count used when no resourceUnlocks entry sets one; matching here is case-sensitive,
     * unknown types give 0, and unset non-PULL counts give 1.
     */
    fun unlockCountFor(resourceType: String): Int {
        return when (resourceType) {
            "PULL" -> unlockPullCount
            "ECHO_REFILL" -> unlockEchoRefillCount ?: 1
            "VOICE_MESSAGE" -> unlockVoiceCount ?: 1
            "CHAT_ORIGINAL" -> unlockChatOriginalCount ?: 1
            else -> 0
        }
    }

    fun unlockConfigFor(resourceType: String): ResolvedResourceUnlockConfig {
        // No map or no matching key leaves item null, so every field takes its default.
        val item = resourceUnlocks?.entries
            ?.firstOrNull { (key, _) -> key.equals(resourceType, ignoreCase = true) }
            ?.value
        // Video needs both the global flag and the entry's flag, with an absent entry flag meaning
        // true; for example, an entry unlockCount of -2 resolves to 0, and a blank
        // interstitialCodeId resolves to null.
        return ResolvedResourceUnlockConfig(
            resourceType = resourceType,
            videoEnabled = enabled && item?.videoEnabled ?: true,
            purchaseEnabled = item?.purchaseEnabled ?: true,
            optionOrder = UnlockOptionOrder.fromWire(item?.optionOrder),
            defaultOption = UnlockOption.fromWire(item?.defaultOption),
            videoType = ResourceUnlockVideoType.fromWire(item?.videoType),
            unlockCount = (item?.unlockCount ?: unlockCountFor(resourceType)).coerceAtLeast(0),
            interstitialCodeId = item?.interstitialCodeId?.takeIf { it.isNotBlank() }
        )
    }
}
