package sg.weltevio.next.ui.components

import androidx.compose.runtime.Immutable

@Immutable
data class AvatarFrameStyle(
    val id: String,
    val name: String,
    val category: AvatarFrameCategory,
    val drawableRes: Int,
    val geometry: AvatarFrameGeometry
) {
    // Scale and offsets that place the frame's circle over the avatar, relative to a 512-unit canvas centred at 256.
    val overlayScale: Float
        get() = 252.672f / geometry.radius

    /**
     * Example: centerX 300 and radius 252.672 give scale 1 and ratio -44/512 ≈ -0.086. A zero
     * radius gives an infinite scale.
     */
    val overlayOffsetXRatio: Float
        get() = -(geometry.centerX - 256f) * overlayScale / 512f

    val overlayOffsetYRatio: Float
        get() = -(geometry.centerY - 256f) * overlayScale / 512f
}
