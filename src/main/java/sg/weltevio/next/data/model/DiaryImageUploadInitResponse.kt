/*
 * Response carrying an error code, a message, and a nullable image record and upload target.
 */
package sg.weltevio.next.data.model

data class DiaryImageUploadInitResponse(
    val error: Int,
    val msg: String,
    val image: DiaryImageDto?,
    val upload: DiaryImageUploadTargetDto?
)
