/*
 * Renders the picker header: a tappable row with the current album's name and an arrow that shows
 * whether the album menu is open, and below it a hint line when more than one image may be picked.
 * All state belongs to the caller. This composable reads albums and selectedAlbumId, flips
 * albumMenuExpanded on tap, and sets showMultiSelectProDialog to true from the badge. Showing the
 * menu and the dialog is left to other code that observes those states.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import sg.weltevio.next.domain.model.LocalAlbum
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun ImagePickerAlbumContent(
    albums: MutableState<List<LocalAlbum>>,
    selectedAlbumId: MutableState<String>,
    maxSelect: Int,
    multiSelectRequiresPro: Boolean,
    isPro: Boolean,
    effectiveMaxSelect: Int,
    albumMenuExpanded: MutableState<Boolean>,
    showMultiSelectProDialog: MutableState<Boolean>
) {
    // Null when no album has the selected id (for example an empty list), so the header falls back
    // to a fixed label.
    val currentAlbum = albums.value.firstOrNull { it.id == selectedAlbumId.value }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The arrow reads the same flag this tap toggles, so it points up exactly while the menu
        // is marked expanded.
        Row(
            modifier = Modifier.clickable { albumMenuExpanded.value = !albumMenuExpanded.value },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                currentAlbum?.name ?: "最近项目",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp, fontFamily = wqyMicrohei
            )
            Icon(
                imageVector = if (albumMenuExpanded.value) Icons.Default.ArrowDropUp else Icons.Default.ArrowDropDown,
                contentDescription = "选择相册",
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
        // With maxSelect of 1 or less, no hint line is shown at all.
        if (maxSelect > 1) {
            // Free users with Pro-gated multi-select get the badge instead of a count; its
            // onProClick only raises the dialog flag.
            if (multiSelectRequiresPro && !isPro) {
                ProBadgeText(
                    text = "免费版每次 1 张 · PRO 可多选",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontFamily = wqyMicrohei,
                    onProClick = { showMultiSelectProDialog.value = true }
                )
            } else {
                // Shows effectiveMaxSelect rather than maxSelect, so the number is whatever limit
                // the caller computed.
                Text(
                    "点图片可多选，最多 $effectiveMaxSelect 张",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp, fontFamily = wqyMicrohei
                )
            }
        }
    }
}
