package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Which background to remove ("home" or "profile"), under the same "type" name the upload uses.
 */
data class DeleteBackgroundRequest(
    @SerializedName("type") val backgroundType: String
)
