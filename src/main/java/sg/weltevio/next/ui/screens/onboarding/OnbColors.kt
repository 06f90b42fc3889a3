package sg.weltevio.next.ui.screens.onboarding

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/** Theme-aware colours for the onboarding canvas. */
@Immutable
data class OnbColors(
    val dark: Boolean,
    val background: Color,
    val ink: Color,
    val muted: Color,
    val bubble: Color,
    val hairline: Color,
    val chip: Color,
    val skeleton: Color,
    val systemChip: Color,
    val systemInk: Color,
    val accent: Color,
    val onAccent: Color,
    val accentInk: Color,
    val shadow: Color,
)
