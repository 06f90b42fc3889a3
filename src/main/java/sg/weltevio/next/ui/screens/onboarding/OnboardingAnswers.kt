/*
 * Holds onboarding answers as strings plus a tag map, each defaulting to empty; Gson reads and
 * writes ageBand as "age_band".
 */
package sg.weltevio.next.ui.screens.onboarding

import com.google.gson.annotations.SerializedName

data class OnboardingAnswers(
    val name: String = "",
    val color: String = "",
    val gender: String = "",
    @SerializedName("age_band") val ageBand: String = "",
    val mbti: String = "",
    val tags: Map<String, String> = emptyMap(),
    val source: String = "",
    val invite: String = "",
)
