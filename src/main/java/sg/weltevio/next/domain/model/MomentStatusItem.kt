package sg.weltevio.next.domain.model

import com.google.gson.annotations.SerializedName

/**
 * 缘分时刻状态项
 * status 取值: matched / no_match / rejected / reviewing / searching
 */
data class MomentStatusItem(
    @SerializedName("diary_oid")
    val diaryOid: String,                     // 日记 ID
    val brief: String? = null,                // 日记摘要
    @SerializedName("created_at")
    val createdAt: Long = 0L,                 // 创建时间
    val status: String,                       // 状态: matched / no_match / rejected / reviewing / searching
    @SerializedName("echo_count")
    val echoCount: Int = 0,                   // 已找到的回声数量
    val moments: List<Moment> = emptyList(),  // matched 状态时的匹配列表
    val reason: String? = null                // 状态原因
) {
    // 状态常量
    companion object {
        /**
         * The status string is compared case-sensitively against these values; any other value,
         * including an unknown one, makes isMatched() return false.
         */
        const val STATUS_MATCHED = "matched"
        const val STATUS_NO_MATCH = "no_match"
        const val STATUS_REJECTED = "rejected"
        const val STATUS_REVIEWING = "reviewing"
        const val STATUS_SEARCHING = "searching"
    }

    /**
     * 是否为匹配成功状态
     */
    fun isMatched(): Boolean = status == STATUS_MATCHED

}
