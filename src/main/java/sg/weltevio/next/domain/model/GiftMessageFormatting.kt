/*
 * Helpers that read a loosely typed gift payload map and build chat text from it. The direction
 * label and the summary use the gifter or recipient name from the payload and fall back to the
 * peer's name. The remaining helpers normalise raw payload values and render an amount in minor
 * units as a price.
 */
package sg.weltevio.next.domain.model

import java.util.Locale

fun isGiftActionPayload(payload: Map<String, Any>?): Boolean {
    return giftPayloadString(payload, "event") == "gift"
}

fun giftDirectionLabel(
    payload: Map<String, Any>?,
    isMine: Boolean,
    peerName: String,
): String {
    return if (isMine) {
        val recipientName = giftPayloadString(payload, "recipient_name")
        "你送给 ${recipientName ?: peerName}"
    } else {
        val gifterName = giftPayloadString(payload, "gifter_name")
        "${gifterName ?: peerName} 送给你"
    }
}

fun giftMessageSummary(
    payload: Map<String, Any>?,
    isMine: Boolean,
    peerName: String,
): String {
    val title = giftPayloadString(payload, "title") ?: "一份礼物"
    return "${giftDirectionLabel(payload, isMine, peerName)}：$title"
}

fun giftPayloadString(
    payload: Map<String, Any>?,
    key: String,
): String? {
    val value = payload?.get(key)?.toString()?.trim()
    // Blank values and the literal text "null" count as missing, so callers fall back to their
    // defaults.
    return value?.takeIf { it.isNotEmpty() && it != "null" }
}

fun giftPayloadInt(
    payload: Map<String, Any>?,
    key: String,
): Int? {
    val value = payload?.get(key) ?: return null
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt()
        else -> null
    }
}

fun formatGiftAmount(
    amountMinor: Int,
    currency: String,
): String {
    val major = amountMinor / 100.0
    val number =
        if (amountMinor % 100 == 0) {
            major.toInt().toString()
        } else {
            String.format(Locale.US, "%.2f", major)
        }
    // CNY gets a ¥ prefix, and any other code is written before the number, as in "USD 12".
    return if (currency.equals("CNY", ignoreCase = true)) "¥$number" else "$currency $number"
}
