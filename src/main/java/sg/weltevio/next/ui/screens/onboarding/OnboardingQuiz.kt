package sg.weltevio.next.ui.screens.onboarding

import com.google.gson.annotations.SerializedName

/**
 * Onboarding quiz result: total time, answer count and the comparison with peers.
 */
data class OnboardingQuiz(
    @SerializedName("total_ms") val totalMs: Int = 0,
    val count: Int = 0,
    @SerializedName("beat_percent") val beatPercent: Int? = null,
    @SerializedName("peer_label") val peerLabel: String = "",
)
