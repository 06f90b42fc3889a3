/*
 * Adds a single lazy-list item holding the user's profile card. The card is a rounded, full-width
 * surface that draws the supplied content, is shifted upward by the avatar offset, and opens the
 * user's diary collections when tapped.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun LazyListScope.UserProfileItem(
    avatarVerticalOffset: Float,
    context: Context,
    userOid: String,
    content: @Composable () -> Unit
) {
    item {
        Surface(
            modifier = Modifier
                .offset(y = (-avatarVerticalOffset).dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .clickable(
                    onClick = remember(context, userOid) {
                        { DiaryCollectionsActivity.open(context, userOid) }
                    }
                ),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            content = content
        )
    }
}
