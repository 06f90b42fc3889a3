package sg.weltevio.next.domain.model

/**
 * 日记图片实体类
 */
data class DiaryImage(
    val oid: String,
    val w: Int? = null,           // 宽度
    val h: Int? = null,           // 高度
    val size: Int? = null,        // 文件大小
    val pos: Int = 0,             // 位置顺序
    val path: String? = null,     // 图片路径
    val diaryOid: String? = null, // 关联的日记 oid
    val diaryContent: String? = null // 关联的日记内容
)
