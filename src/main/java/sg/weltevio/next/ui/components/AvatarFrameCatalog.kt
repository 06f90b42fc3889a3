package sg.weltevio.next.ui.components

private const val AVATAR_APERTURE_BLEED = 0.987f

/**
 * Converts integer coordinates into AvatarFrameGeometry's Float fields.
 */
internal fun geometry(
    centerX: Int,
    centerY: Int,
    radius: Int,
): AvatarFrameGeometry =
    AvatarFrameGeometry(
        centerX = centerX.toFloat(),
        centerY = centerY.toFloat(),
        radius = radius.toFloat(),
    )
