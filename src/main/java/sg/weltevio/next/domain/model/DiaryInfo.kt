package sg.weltevio.next.domain.model

/**
 * 日记详情数据模型
 */
data class DiaryInfo(
    val diary: Diary,
    val likes: List<Like>,
    val comments: List<Comment>,
)
