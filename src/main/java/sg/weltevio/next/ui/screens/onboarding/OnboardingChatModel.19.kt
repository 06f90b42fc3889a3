package sg.weltevio.next.ui.screens.onboarding

/** Chat model for the onboarding flow. */
class OnboardingChatModel {

  /**
   * Panel.Input carries one of these. Adding a constant means every exhaustive `when` over
   * InputKind needs a new branch.
   */
  enum class InputKind { PHONE, PASSWORD, NEW_PASSWORD, NAME, INTRO, DETAIL, INVITE }

  /** Delivery status of a message. [NONE] = no status. */
  enum class Delivery { NONE, SENDING, DELIVERED, READ, FAILED }

  /** One entry in the chat. */
  data class Message(
    val id: Int,
    val role: Role,
    val body: Body,
    val time: Long,
    val delivery: Delivery = Delivery.NONE,
  ) {
    enum class Role { BOT, USER, SYSTEM }

    /**
     * Sealed, so an exhaustive `when` over Body must name every variant. A new variant breaks such
     * `when`s until it is handled.
     */
    sealed interface Body {
      data class Text(val text: String) : Body

      /** Intro body text. */
      data class Intro(val text: String) : Body

      /** Placeholder while the intro text is loading. */
      data object IntroLoading : Body

      /** The user's color pick. */
      data class ColorPick(val color: OnboardingColor) : Body

      /** A quiz result: the time in [seconds], an optional [beat] value and the [peer]. */
      data class QuizResult(val seconds: Double, val beat: Int?, val peer: String) : Body

      /** A post with the given [text]. */
      data class Post(val text: String) : Body

      /** A portrait message; [full] selects the full variant. */
      data class Portrait(val full: Boolean) : Body
    }
  }

  /**
   * Equality covers id, title and style, so two options sharing an id but differing in title are
   * not equal.
   */
  data class Option(
    val id: String,
    val title: String,
    val style: Style = Style.NORMAL,
  ) {
    enum class Style { NORMAL, PRIMARY, QUIET }
  }

  /** Which input panel is waiting on the user. */
  sealed interface Panel {
    /** [quick] is an optional list of one-tap options shown with the input. */
    data class Input(
      val kind: InputKind,
      val quick: List<Option> = emptyList(),
      /** Optional placeholder text. */
      val placeholder: String? = null,
    ) : Panel
    /** [quick] is a list of one-tap options shown with the code input. */
    data class Code(val quick: List<Option>) : Panel
    /**
     * Unlike Input, this list has no default, and nothing stops it from being empty.
     */
    data class Options(val options: List<Option>) : Panel
    data object Colors : Panel
    data object Enter : Panel
    data object Exit : Panel
    data object Mbti : Panel
    /** No input panel. */
    data object None : Panel
  }

}
