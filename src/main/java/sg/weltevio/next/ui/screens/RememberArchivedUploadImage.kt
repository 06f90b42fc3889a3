/*
 * Links a diary image's oid to the archive key of its already archived upload item.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.local.DiaryDraftImageArchive
import sg.weltevio.next.domain.model.DiaryImage

internal fun rememberArchivedUploadImage(
    archive: DiaryDraftImageArchive,
    image: DiaryImage,
    archived: DiaryImageUploadItem
) {
    // requireNotNull throws when the item has no archiveKey.
    archive.rememberRemoteImage(
        image.oid,
        requireNotNull(archived.archiveKey)
    )
}
