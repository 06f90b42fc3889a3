package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Request to create a user diary.
 */
data class CreateDiaryRequest(
    val content: String,
    val visibility: String = "public",
    @SerializedName("image_oids") val imageOids: List<String>? = null
)
