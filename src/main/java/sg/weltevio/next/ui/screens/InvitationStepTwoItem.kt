/*
 * Renders the second step: a draft card for the current post, with actions to copy its title or
 * its body with tags and to reroll the title or the whole post. rerollTitle and rerollAll draw
 * from the shared random and write to postState. The new value recomposes this card and every
 * other step that reads the post.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import sg.weltevio.next.xhs.XhsPost

internal class InvitationStepTwoItem(
    private val palette: XhsPalette,
    private val clipboardManager: ClipboardManager,
    private val context: Context,
    private val random: Random,
    private val postState: MutableState<XhsPost>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StepHeader(
            number = "2",
            title = "复制标题和正文",
            palette = palette,
            modifier = Modifier.padding(top = 28.dp, bottom = 12.dp),
        )
        val draftPost = postState.value
        DraftCard(
            post = draftPost,
            palette = palette,
            onCopyTitle = { copy(clipboardManager, context, "标题", postState.value.title) },
            onCopyBody = { copy(clipboardManager, context, "正文", postState.value.bodyWithTags) },
            onRerollTitle = { rerollTitle(random, postState) },
            onRerollAll = { rerollAll(random, postState) },
        )
    }
}
