package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.DiaryTrashItem

// Default content type for list items: no content type.
private object DiaryTrashListDefaultContentType : (DiaryTrashItem) -> Any? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: DiaryTrashItem): Any? {
        return null
    }
}
