package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

import sg.weltevio.next.domain.model.StickerCategory

data class StickerCategoryDto(
    val oid: String,
    val type: String,
    val title: String,
    val icon: String?,
    @SerializedName("sort_order") val sortOrder: Int,
    val stickers: List<StickerDto>
) {
    /**
     * Sticker order and sort_order pass through unchanged; nothing here sorts the categories or
     * their stickers.
     */
    fun toDomain(): StickerCategory {
        return StickerCategory(
            oid = oid,
            type = type,
            title = title,
            icon = icon,
            sortOrder = sortOrder,
            stickers = stickers.map { it.toDomain() }
        )
    }
}
