/*
 * Moment is one diary match: a Room row in the "moments" table that Gson also fills from JSON
 * through the SerializedName keys. Only constructor properties are stored and take part in copy
 * and toString. The two body properties are ignored by Room and set only by Gson. equals and
 * hashCode are overridden to look only at oid, the flag fields and ad. So two instances with
 * different content, score or owner data still count as equal.
 */
package sg.weltevio.next.domain.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * 缘分时刻数据模型
 * 表示两个日记之间的匹配关系
 */
@Entity(tableName = "moments")
data class Moment(
    @PrimaryKey val oid: String,                          // moment 匹配记录 ID
    val matched_diary_oid: String,            // 匹配的对方日记 ID
    val matched_diary_content: String? = null, // 对方日记内容
    val diary_oid: String,                    // 用户自己的日记 ID
    val rank: Int,                            // 匹配排名
    val score: Float,                         // 匹配分数
    @SerializedName("diary_created_at")
    val diaryCreatedAt: Long = 0L,            // 自己日记创建时间
    @SerializedName("matched_diary_owner_oid")
    val matched_diary_owner_oid: String = "",   // 对方用户 ID
    @SerializedName("matched_diary_owner_name")
    val matched_diary_owner_name: String? = null, // 对方用户昵称
    @SerializedName("matched_diary_owner_gender")
    val matched_diary_owner_gender: String? = null, // 对方用户性别
    @SerializedName("matched_diary_owner_description")
    val matched_diary_owner_description: String? = null, // 对方用户个人描述
    @SerializedName("matched_diary_owner_avatar_path")
    val matched_diary_owner_avatar_path: String? = null, // 对方用户头像路径
    @SerializedName("matched_diary_owner_avatar_frame_id")
    val matchedDiaryOwnerAvatarFrameId: String? = null,
    @SerializedName("matched_diary_images")
    val matched_diary_images: List<DiaryImage> = emptyList(), // 对方日记图片列表
    @SerializedName("liked")
    var isLiked: Boolean = false,             // 是否已点赞
    @SerializedName("available")
    val available: Boolean = true,            // 该发现是否可用
    @SerializedName("deleted")
    val deleted: Boolean = false,             // 是否已删除
    @SerializedName("created_at")
    val createdAt: Long? = null,              // 缘分时刻创建时间
    @SerializedName("is_promotional")
    val isPromotional: Boolean = false,       // 是否为营销投放
    @SerializedName("can_like")
    val canLike: Boolean = true,              // 是否允许点赞
    @SerializedName("can_dismiss")
    val canDismiss: Boolean = true,           // 是否允许不感兴趣
    /** 服务端下发的广告决策。 */
    val ad: AdDecision? = null
) {
    // 构造参数之外的字段（不参与 copy/toString/equals）
    @Ignore
    @SerializedName("matched_diary_owner_is_pro")
    var matched_diary_owner_is_pro: Boolean = false

    // Because it is declared in the body, copy() does not carry this value over, and the new
    // instance starts again at 0L.
    @SerializedName("matched_diary_created_at")
    @Ignore
    var matchedDiaryCreatedAt: Long = 0L

    /**
     * 覆写 equals/hashCode，仅比较 oid 与状态字段。
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Moment is a final data class, so this check also excludes subclasses.
        if (other !is Moment) return false
        // Only the oid and the status fields are compared. isLiked is a var and is part of this
        // comparison, so changing it changes equality.
        return oid == other.oid &&
            isLiked == other.isLiked &&
            available == other.available &&
            deleted == other.deleted &&
            isPromotional == other.isPromotional &&
            canLike == other.canLike &&
            canDismiss == other.canDismiss &&
            ad == other.ad
    }

    // The hash uses the same fields as equals, folded with the factor 31. For example, r becomes
    // 31 * oid.hashCode() + 1231 when isLiked is true, since Boolean true hashes to 1231. A null
    // ad adds 0.
    override fun hashCode(): Int {
        var r = oid.hashCode()
        r = 31 * r + isLiked.hashCode()
        r = 31 * r + available.hashCode()
        r = 31 * r + deleted.hashCode()
        r = 31 * r + isPromotional.hashCode()
        r = 31 * r + canLike.hashCode()
        r = 31 * r + canDismiss.hashCode()
        r = 31 * r + (ad?.hashCode() ?: 0)
        return r
    }
}
