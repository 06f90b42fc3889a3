package sg.weltevio.next.ui.components

import androidx.compose.ui.graphics.Color

/** Blurred ellipses for the whale's shadow and cheek blush. */
internal class WhaleSprites {
    /**
     * Both ellipses are built once, when the instance is created.
     */
    val shadow: BlurredEllipse = BlurredEllipse(
        118f, 13f, 7f,
        Color(0.16f, 0.12f, 0.3f),
    )

    val blush: BlurredEllipse = BlurredEllipse(
        20f, 11f, 6f,
        Color(0xFFFF8FA8),
    )
}
