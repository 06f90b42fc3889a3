package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

import sg.weltevio.next.domain.model.MomentStickerItem

data class MomentStickerItemDto(
    val oid: String,
    val title: String,
    val description: String?,
    @SerializedName("sticker_oid") val stickerOid: String,
    @SerializedName("sticker_path") val stickerPath: String,
    val w: Int?,
    val h: Int?,
    val size: Int?,
    @SerializedName("pack_oid") val packOid: String,
    @SerializedName("asset_oid") val assetOid: String,
) {
    /**
     * A field-for-field copy; nullable description, w, h and size pass through as null without
     * defaults.
     */
    fun toDomain(): MomentStickerItem = MomentStickerItem(
        oid = oid,
        title = title,
        description = description,
        stickerOid = stickerOid,
        stickerPath = stickerPath,
        w = w,
        h = h,
        size = size,
        packOid = packOid,
        assetOid = assetOid,
    )
}
