/*
 * Request body that Gson writes with snake_case keys, naming one collection oid and a list of
 * diary oids.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class AddDiariesToCollectionRequest(
    @SerializedName("collection_oid") val collectionOid: String,
    @SerializedName("diary_oids") val diaryOids: List<String>,
    @SerializedName("move_from_other") val moveFromOther: Boolean = false
)
