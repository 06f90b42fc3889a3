package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.DiaryImage

data class DiaryImageDto(
    val oid: String,
    val w: Int? = null,
    val h: Int? = null,
    val size: Int? = null,
    val pos: Int = 0,
    val path: String? = null,
    @SerializedName("diary_oid") val diaryOid: String? = null,
    @SerializedName("diary_content") val diaryContent: String? = null
) {
    /**
     * Arguments are positional, so their order must match DiaryImage's constructor.
     */
    fun toDomain(): DiaryImage {
        return DiaryImage(oid, w, h, size, pos, path, diaryOid, diaryContent)
    }
}
