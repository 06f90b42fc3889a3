/*
 * Holds one order entry decoded by Gson, with snake_case JSON keys mapped to Kotlin names through
 * SerializedName.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only the first five fields are required when built in Kotlin; the rest default to null.
 */
data class ProOrderItemDto(
    val oid: String,
    @SerializedName("order_type") val orderType: String,
    val days: Int,
    val status: String,
    @SerializedName("created_at") val createdAt: Long,
    @SerializedName("source_ref") val sourceRef: String? = null,
    val title: String? = null,
    @SerializedName("amount_minor") val amountMinor: Int? = null,
    val currency: String? = null,
    @SerializedName("duration_hours") val durationHours: Int? = null,
    @SerializedName("duration_minutes") val durationMinutes: Int? = null
)
