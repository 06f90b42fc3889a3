/*
 * Pairs a drawable resource id with a title for one shelf theme.
 */
package sg.weltevio.next.ui.screens

import androidx.annotation.DrawableRes

private data class ShelfTheme(
    @DrawableRes val imageRes: Int,
    val title: String
)
