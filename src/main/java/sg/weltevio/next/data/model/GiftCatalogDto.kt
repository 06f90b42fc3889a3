/*
 * Gift catalog for one chat: the recipient, the gift texts and a product list, which default to
 * empty content.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class GiftCatalogDto(
    @SerializedName("chat_oid") val chatOid: String,
    val recipient: GiftUserDto,
    val gift: GiftContentDto = GiftContentDto(),
    val products: List<GiftProductDto> = emptyList()
)
