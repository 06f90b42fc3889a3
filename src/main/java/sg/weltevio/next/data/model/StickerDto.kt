package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

import sg.weltevio.next.domain.model.Sticker

data class StickerDto(
    val oid:String, val w:Int?, val h:Int?, val size:Int?, val source:String,
    @SerializedName("last_used_at") val lastUsedAt: Long?, val path:String?,
    val kind: String? = null,
    @SerializedName("is_favorited") val isFavorited: Boolean? = null,
    @SerializedName("pack_oid") val packOid: String? = null,
    @SerializedName("asset_oid") val assetOid: String? = null
){
    /**
     * When isFavorited is missing it falls back to kind != "system": a null kind gives true, and
     * "system" gives false.
     */
    fun toDomain() = Sticker(oid, w, h, size, source, lastUsedAt, path, kind, isFavorited ?: (kind != "system"), packOid, assetOid)
}
