package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * The private constructor means instances are built only inside this class.
 */
internal data class WritingInspirationTopic private constructor(
  val id: String,
  val title: String,
  val question: String,
  val background: Color
)
