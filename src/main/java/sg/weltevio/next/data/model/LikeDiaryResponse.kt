/*
 * Gson-mapped reply with an error code, message and a nullable diary owner.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class LikeDiaryResponse(
    val error: Int,
    val msg: String,
    @SerializedName("diary_owner") val diaryOwner: DiaryOwnerDto?
)
