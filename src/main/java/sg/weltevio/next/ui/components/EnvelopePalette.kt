/*
 * Groups five colors: body, border, line, brief text and flap highlight.
 */
package sg.weltevio.next.ui.components

import androidx.compose.ui.graphics.Color

internal data class EnvelopePalette(
    val body: Color,
    val border: Color,
    val line: Color,
    val briefText: Color,
    val flapHighlight: Color,
)
