/*
 * Draws the frame around a text field's editable area: a rounded, tinted row with a search icon,
 * the field with a placeholder behind it, and a clear button. The shared searchQuery state drives
 * both optional parts: the placeholder shows only while the query is empty, and the clear icon
 * shows only while it is not. Tapping the clear icon writes an empty string to searchQuery. On the
 * next recomposition this hides the icon and brings the placeholder back.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun SearchFieldDecoration(
    searchQuery: MutableState<String>,
    innerTextField: @Composable () -> Unit,
) {
    // Clip comes before background, so the fill follows the 16dp rounded corners; padding comes
    // last, so it insets the content rather than the background.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp))
            .background(CloudDraftSearchBackground)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = CloudDraftMuted,
        )
        Spacer(Modifier.width(9.dp))
        // weight(1f) gives this box all the width left after the icons and spacer, which keeps the
        // clear icon at the row's end.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.CenterStart,
        ) {
            if (searchQuery.value.isEmpty()) {
                Text(
                    text = "搜索草稿内容",
                    color = CloudDraftMuted,
                    fontSize = 14.sp,
                    fontFamily = wqyMicrohei,
                    lineHeight = 20.sp,
                )
            }

            // The field is drawn after the placeholder, so it sits on top of it inside the Box.
            innerTextField()
        }
        if (searchQuery.value.isNotEmpty()) {
            Icon(
                imageVector = Icons.Rounded.Clear,
                contentDescription = "清空",
                modifier = Modifier
                    .size(18.dp)
                    .clickable { searchQuery.value = "" },
                tint = CloudDraftMuted,
            )
        }
    }
}
