/*
 * Sets up a chat-style onboarding: a Tone built from the stored guide seed supplies the guide,
 * copy and day part, and a private enum lists the chat's stages.
 */
package sg.weltevio.next.ui.screens.onboarding

class OnboardingChatModel(
    private val api: OnboardingApi,
    tokenStore: TokenStore,
    private val aiRepository: AiRepository? = null,
    private val quizRepository: QuizRepository? = null,
) {

    data class Progress(val index: Int, val label: String, val detail: String? = null, val done: Boolean = false)

    /**
     * A null seed reaches Tone.fromSeed as null, because the safe call skips toString.
     */
    val tone: Tone = Tone.fromSeed(tokenStore.profileGuideSeed?.toString())
    private val guide = tone.guide
    private val copy = tone.copy
    val day: DayPart = tone.day

    // Steps of the onboarding chat flow.
    private enum class Step {
        ENTRY,
        PHONE,
        REGISTERED_CHOICE,
        CODE,
        PASSWORD,
        FORGOT_CHOICE,
        NEW_PASSWORD,
        NAME,
        AGE,
        AGE_MORE,
        MINOR_CONFIRM,
        MINOR,
        SET_PASSWORD,
        COLOR,
        GENDER,
        QUIZ_READY,
        TAGS,
        MBTI,
        SOURCE,
        SOURCE_DETAIL,
        INVITE,
        INTRO,
        EDIT_INTRO,
        PUBLISHING,
        WELCOME_BACK,
        DONE,
    }
}
