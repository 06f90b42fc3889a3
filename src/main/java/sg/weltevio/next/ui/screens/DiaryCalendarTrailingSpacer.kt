/*
 * Emits a Spacer sized only by the navigation bar inset within a lazy item; its body matches
 * DiaryCalendarLeadingSpacer.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
internal fun LazyItemScope.DiaryCalendarTrailingSpacer() {
    Spacer(Modifier.navigationBarsPadding())
}
