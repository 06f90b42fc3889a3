package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/** 这是什么：设置日记收藏夹请求。 */
data class SetDiaryCollectionsRequest(
    @SerializedName("diary_oid")
    val diaryOid: String,
    @SerializedName("collection_oids")
    val collectionOids: List<String>
)
