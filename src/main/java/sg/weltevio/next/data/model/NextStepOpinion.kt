/*
 * One opinion: oid, body, heat as text and liked flag. The display_name key maps to displayName,
 * which defaults to an anonymous-participant label.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class NextStepOpinion(
    val oid: String = "",
    val body: String = "",
    @SerializedName("display_name") val displayName: String = "匿名参与者",
    val heat: String = "",
    val liked: Boolean = false
)
