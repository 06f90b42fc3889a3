package sg.weltevio.next.data.repository

import com.google.gson.JsonParser
import java.util.concurrent.CancellationException
import retrofit2.HttpException

internal suspend fun <T> runCommerceRequest(block: suspend () -> T): Result<T> =
    runCatching {
        block()
    }.onFailure { if (it is CancellationException) throw it }
        .recoverCatching { error ->
            throw if (error is CommerceException) error else CommerceException(error.commerceMessage(), error)
        }

// Prefers the "msg" or "error" field of an HTTP error body, falling back to the status code.
private fun Throwable.commerceMessage(): String {
    if (this is HttpException) {
        val body = runCatching { response()?.errorBody()?.string() }.getOrNull()
        if (!body.isNullOrBlank()) {
            val parsed = runCatching {
                val root = JsonParser().parse(body).asJsonObject
                when {
                    root.has("msg") -> root.get("msg").toString().trim('"')
                    root.has("error") -> root.get("error").toString().trim('"')
                    else -> null
                }
            }.getOrNull()
            if (!parsed.isNullOrBlank()) return parsed
        }
        return "${code()}"
    }
    return message.orEmpty().ifBlank { "" }
}
