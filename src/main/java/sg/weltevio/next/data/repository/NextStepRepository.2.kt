package sg.weltevio.next.data.repository

import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Any parse or shape error, or a missing, non-string or blank "msg", falls back to the status-code
 * text and then the generic one.
 */
fun nextStepHttpMessage(httpCode: Int, responseBody: String?): String {
    return runCatching {
        // Only the first 8192 characters are parsed; a null body becomes empty and ends in the
        // fallback.
        val body = responseBody
            ?.take(8192)
            .orEmpty()
        JsonParser()
            .parse(body)
            .asJsonObject
            .let { root ->
                val data = root.get("data")
                    ?.takeIf { it.isJsonObject }
                    ?.asJsonObject
                // A "msg" inside "data" takes precedence over the top-level one, even if it is unusable.
                (data?.get("msg") ?: root.get("msg"))
                    .getStringOrNull()
                    ?.takeMeaningfulServerMessage()
            }
    }.getOrNull() ?: fallbackNextStepHttpMessage(httpCode) ?: "暂时无法完成，请稍后重试。"
}

/**
 * 401 always counts as expired; 403 counts only for a JSON object with "error" but neither "data"
 * nor "msg".
 */
fun nextStepAuthExpired(httpCode: Int, responseBody: String?): Boolean {
    if (httpCode == 401) return true
    if (httpCode != 403) return false
    return runCatching {
        val body = responseBody
            ?.take(8192)
            .orEmpty()
        val json = JsonParser().parse(body).asJsonObject
        json.has("error") && !json.has("data") && !json.has("msg")
    }.getOrDefault(false)
}

private fun fallbackNextStepHttpMessage(httpCode: Int): String? =
    when (httpCode) {
        503 -> "下一步暂未开放，请稍后再来看看。"
        404 -> "这项提案暂时不可用，请返回列表看看。"
        401, 403 -> "暂时无法参与，请返回小客服重新进入。"
        else -> null
    }

/**
 * Numbers, objects and JSON null yield null rather than being turned into text.
 */
private fun JsonElement?.getStringOrNull(): String? {
    val value = this ?: return null
    return if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
        value.asJsonPrimitive.asString
    } else {
        null
    }
}

/**
 * Blank text becomes null so the fallback applies; longer text is cut to 300 characters.
 */
private fun String.takeMeaningfulServerMessage(): String? =
    trim()
        .takeIf { value -> value.isNotEmpty() }
        ?.take(300)
