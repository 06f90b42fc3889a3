/*
 * Pairs a keyboard inset in Dp with a flag for whether the keyboard is visible.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.ui.unit.Dp

internal data class MomentKeyboardLift(
    val inset: Dp,
    val isVisible: Boolean,
)
