/*
 * Gson-serialized body holding an ordered list of collection oids under collection_oids.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class ReorderCollectionsRequest(
    @SerializedName("collection_oids") val collectionOids: List<String>
)
