package sg.weltevio.next.data.model

/**
 * Response from creating a diary.
 */
data class CreateDiaryResponse(
    val error: Int,
    val msg: String,
    val diary: DiaryDto?
)
