package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Like API 响应
 * @property error 错误码
 * @property msg 提示文字
 * @property diaryOwner 日记主人信息
 */
data class PullLikeResponse(
    val error: Int,
    val msg: String,
    @SerializedName("diary_owner")
    val diaryOwner: PullDiaryOwnerDto? = null
)
