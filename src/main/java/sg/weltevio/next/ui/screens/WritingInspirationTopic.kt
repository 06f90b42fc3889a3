/*
 * Describes one writing prompt with its title, question and tint colour.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.graphics.Color

data class WritingInspirationTopic(
  val id: String,
  val title: String,
  val question: String,
  val tint: Color
)
