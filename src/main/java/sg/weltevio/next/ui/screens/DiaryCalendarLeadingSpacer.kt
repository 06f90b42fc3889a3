/*
 * Emits an empty Spacer whose only size comes from the navigation bar inset, reserving that space
 * inside a lazy item.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.DiaryCalendarLeadingSpacer() {
    Spacer(Modifier.navigationBarsPadding())
}
