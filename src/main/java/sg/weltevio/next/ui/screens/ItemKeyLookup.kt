package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.model.BlockedUserDto

internal class ItemKeyLookup(
    private val key: Function1<BlockedUserDto, Any>,
    private val items: List<BlockedUserDto>
) : Function1<Int, Any> {
    /**
     * Maps a list position to that item's key; index must lie within items.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
