/*
 * Wraps addStickerFromMessage as a one-argument (Message) -> Unit callback, so callers can pass a
 * single function value instead of six arguments. The scope, repository, context and both sticker
 * state holders are fixed at construction. Only the message changes from one call to the next.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.StickerRepository
import sg.weltevio.next.domain.model.Message
import sg.weltevio.next.domain.model.Sticker
import sg.weltevio.next.domain.model.StickerCategory

internal class OnMessageAddSticker(
    private val scope: CoroutineScope,
    private val stickerRepository: StickerRepository,
    private val context: Context,
    private val stickers: MutableState<List<Sticker>>,
    private val stickerCategories: MutableState<List<StickerCategory>>,
) : (Message) -> Unit {
    override fun invoke(message: Message) {
        addStickerFromMessage(
            scope = scope,
            stickerRepository = stickerRepository,
            context = context,
            stickers = stickers,
            stickerCategories = stickerCategories,
            message = message,
        )
    }
}
