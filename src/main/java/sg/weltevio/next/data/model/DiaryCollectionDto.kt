package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName
import sg.weltevio.next.domain.model.DiaryCollection

data class DiaryCollectionDto(
    val oid: String,
    @SerializedName("owner_oid") val ownerOid: String,
    val title: String,
    val description: String? = null,
    @SerializedName("visible_to_visitors") val visibleToVisitors: Boolean = false,
    val cover: DiaryImageDto? = null,
    @SerializedName("cover_source") val coverSource: String? = null,
    @SerializedName("sort_mode") val sortMode: String? = null,
    @SerializedName("diary_count") val diaryCount: Int = 0,
    @SerializedName("can_manage") val canManage: Boolean = false,
    val diaries: List<DiaryDto>? = null,
) {
    /**
     * Null fields fall back to domain defaults: a missing description becomes an empty string,
     * coverSource becomes "automatic", sortMode becomes "latest", and null diaries becomes an
     * empty list. Diary order is kept as received.
     */
    fun toDomain(): DiaryCollection =
        DiaryCollection(
            oid = oid,
            ownerOid = ownerOid,
            title = title,
            description = description.orEmpty(),
            visibleToVisitors = visibleToVisitors,
            cover = cover?.toDomain(),
            coverSource = coverSource ?: "automatic",
            sortMode = sortMode ?: "latest",
            diaryCount = diaryCount,
            canManage = canManage,
            diaries = diaries.orEmpty().map { it.toDomain() },
        )
}
