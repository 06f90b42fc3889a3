/*
 * Makes sure an upload item points at a file in the local draft archive. It tries three sources in
 * order: the item's own archive key, a key remembered for its remote image's oid, and finally a
 * fresh download. Each path returns a copy whose localUri is the archive file and whose archiveKey
 * is the key that was used.
 */
package sg.weltevio.next.ui.screens

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.IOException
import sg.weltevio.next.data.local.DiaryDraftImageArchive
import sg.weltevio.next.data.repository.DiaryRepository

internal suspend fun resolveArchivedUploadItem(
    item: DiaryImageUploadItem,
    archive: DiaryDraftImageArchive,
    repository: DiaryRepository,
    ownerId: String
): DiaryImageUploadItem {
    item.archiveKey?.let { key ->
        archive.read(key)
        return item.copy(
            localUri = Uri.fromFile(archive.file(key)),
            archiveKey = key
        )
    }

    // An item with neither an archive key nor a remote image fails with an IOException.
    val image = item.remoteImage
        ?: throw IOException("\u56fe\u7247\u539f\u6587\u4ef6\u7f3a\u5931\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9")
    archive.keyForRemoteImage(image.oid)?.let { key ->
        archive.read(key)
        return item.copy(
            localUri = Uri.fromFile(archive.file(key)),
            archiveKey = key
        )
    }

    val remoteBytes = repository.downloadDraftImage(image, ownerId)
    val archivedKey = ByteArrayInputStream(remoteBytes).use(archive::import)
    // Remembering the oid lets the next call for this image take the second branch instead of
    // downloading again.
    archive.rememberRemoteImage(image.oid, archivedKey)
    archive.read(archivedKey)
    return item.copy(
        localUri = Uri.fromFile(archive.file(archivedKey)),
        archiveKey = archivedKey
    )
}
