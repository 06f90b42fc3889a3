package sg.weltevio.next.data.model

/**
 * 上传日记图片响应
 */
data class UploadDiaryImageResponse(
    val error: Int,
    val msg: String,
    val image: DiaryImageDto?
)
