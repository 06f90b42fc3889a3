/*
 * Carries one gift record decoded by Gson, where SerializedName maps each snake_case JSON key onto
 * its camelCase property.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * fulfilledAt is the only nullable field, and gifter and recipient share the GiftUserDto shape.
 */
data class GiftDetailDto(
    val oid: String,
    val status: String,
    val gifter: GiftUserDto,
    val recipient: GiftUserDto,
    @SerializedName("chat_oid") val chatOid: String,
    @SerializedName("order_oid") val orderOid: String,
    @SerializedName("gifted_at") val giftedAt: Long,
    @SerializedName("fulfilled_at") val fulfilledAt: Long? = null,
    val product: GiftDetailProductDto,
    @SerializedName("amount_minor") val amountMinor: Int,
    val currency: String,
)
