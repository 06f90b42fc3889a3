/*
 * Draws one lazy-list item containing IntroNote and then PostingTip, with 16 dp of space between
 * them. The LazyItemScope parameter lets the item block call it with its own scope.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class InvitationScreenItemContent(
    private val palette: XhsPalette,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        IntroNote(palette)
        Spacer(Modifier.height(16.dp))
        PostingTip(palette)
    }
}
