package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

import sg.weltevio.next.domain.model.MomentStickerCollection

data class MomentStickerCollectionDto(
    val oid: String,
    val title: String,
    val scene: String,
    @SerializedName("default_visible_count") val defaultVisibleCount: Int,
    @SerializedName("sort_order") val sortOrder: Int,
    val items: List<MomentStickerItemDto>,
) {
    /**
     * Items are mapped one by one, keeping their order; an empty list stays empty.
     */
    fun toDomain(): MomentStickerCollection = MomentStickerCollection(
        oid = oid,
        title = title,
        scene = scene,
        defaultVisibleCount = defaultVisibleCount,
        sortOrder = sortOrder,
        items = items.map { it.toDomain() },
    )
}
