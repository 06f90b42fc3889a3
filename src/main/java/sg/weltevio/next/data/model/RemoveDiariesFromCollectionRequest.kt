/*
 * Request body that names one collection and the list of diary oids to remove from it.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class RemoveDiariesFromCollectionRequest(
    @SerializedName("collection_oid")
    val collectionOid: String,
    @SerializedName("diary_oids")
    val diaryOids: List<String>
)
