/*
 * Binds one collection to onOpen, giving a no-argument action that opens that collection.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.DiaryCollection

private class OpenCollectionAction(
    private val onOpen: (DiaryCollection) -> Unit,
    private val collection: DiaryCollection
) : Function0<Unit> {
    override fun invoke() {
        onOpen(collection)
    }
}
