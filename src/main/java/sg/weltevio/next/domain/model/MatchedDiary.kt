package sg.weltevio.next.domain.model

/**
 * 匹配日记
 */
data class MatchedDiary(
    val diary_oid: String,
    val content: String,
    val rank: Int
)
