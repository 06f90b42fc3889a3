/*
 * Describes a diary image by id; its archive, MIME type and remote fields are each optional.
 */
package sg.weltevio.next.data.local

import sg.weltevio.next.domain.model.DiaryImage

data class LocalDiaryImage(
    val id: String,
    val archiveKey: String? = null,
    val mimeType: String? = null,
    val remoteImage: DiaryImage? = null,
    val remoteClientId: String? = null,
)
