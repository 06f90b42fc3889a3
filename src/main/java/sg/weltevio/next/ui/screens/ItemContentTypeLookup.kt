package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.model.BlockedUserDto

internal class ItemContentTypeLookup(
    private val contentType: Function1<BlockedUserDto, Any?>,
    private val items: List<BlockedUserDto>
) : Function1<Int, Any?> {
    /**
     * Same index rule as ItemKeyLookup, but the content type may be null.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
