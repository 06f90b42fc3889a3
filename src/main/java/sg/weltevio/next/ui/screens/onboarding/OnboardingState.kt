/*
 * Holds the onboarding state as one immutable data class. Gson's SerializedName maps snake_case
 * JSON keys onto camelCase properties, so a stage, its answers and its option lists travel
 * together.
 */
package sg.weltevio.next.ui.screens.onboarding

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default. A no-argument construction starts at stage "name" with empty
 * lists, a null quiz, inviteDays 7 and showGreeting true.
 */
data class OnboardingState(
    val stage: String = "name",
    @SerializedName("user_status") val userStatus: String = "",
    val answers: sg.weltevio.next.ui.screens.onboarding.OnboardingAnswers = sg.weltevio.next.ui.screens.onboarding.OnboardingAnswers(),
    val intro: String = "",
    @SerializedName("first_diary_oid") val firstDiaryOid: String = "",
    val rounds: List<sg.weltevio.next.ui.screens.onboarding.OnboardingRound> = emptyList(),
    val colors: List<sg.weltevio.next.ui.screens.onboarding.OnboardingColor> = emptyList(),
    @SerializedName("age_bands") val ageBands: List<sg.weltevio.next.ui.screens.onboarding.OnboardingAgeBand> = emptyList(),
    val mbti: List<sg.weltevio.next.ui.screens.onboarding.OnboardingMbtiType> = emptyList(),
    val quiz: sg.weltevio.next.ui.screens.onboarding.OnboardingQuiz? = null,
    val sources: List<sg.weltevio.next.ui.screens.onboarding.OnboardingSource> = emptyList(),
    @SerializedName("has_password") val hasPassword: Boolean = false,
    @SerializedName("invite_days") val inviteDays: Int = 7,
    @SerializedName("show_greeting") val showGreeting: Boolean = true,
)
