/*
 * Extracts a photo payload for reply previews, either directly or from the message quoted by a
 * reply event.
 */
package sg.weltevio.next.ui.screens

internal fun photoReplyPreviewPayload(payload: Map<String, Any?>?): Map<String, Any?>? =
    payload?.takeIf { it["event"] == "photo" }

internal fun quotedPhotoReplyPreviewPayload(payload: Map<String, Any?>?): Map<String, Any?>? {
    if (payload?.get("event") != "reply") return null
    // A missing or non-map quoted payload yields null.
    val quotedPayload = payload["msg_payload"] as? Map<*, *> ?: return null
    // Keep only entries with string keys and non-null values.
    return photoReplyPreviewPayload(
        quotedPayload.entries.mapNotNull { (key, value) ->
            val name = key as? String
            if (name == null || value == null) null else name to value
        }.toMap()
    )
}
