package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

// 編輯日記請求
data class EditDiaryRequest(
    @SerializedName("diary_oid")
    val diaryOid: String,
    val content: String,
    @SerializedName("image_oids")
    val imageOids: List<String> = emptyList()
)
