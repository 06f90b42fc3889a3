/*
 * Turns image-load errors into coarse diagnostic categories and builds the string metadata logged
 * for a load stage. chatPhotoLoadFailure walks the cause chain, and chatPhotoLoadMetadata adds a
 * status code only when it is a valid HTTP code.
 */
package sg.weltevio.next.ui.screens

import coil.network.HttpException
import java.io.FileNotFoundException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.sequences.generateSequence
import kotlin.sequences.take
import kotlin.sequences.toList

fun chatPhotoLoadFailure(error: Throwable): ChatPhotoLoadFailure {
    // At most four throwables are checked: the error and up to three causes, which also bounds a
    // cyclic cause chain.
    val causes = generateSequence(error) { it.cause }.take(4).toList()
    val httpException = causes.filterIsInstance<HttpException>().firstOrNull()
    if (httpException != null) {
        // Out-of-range codes become null and fall to http_other; for example, 404 gives http_4xx
        // with code 404.
        val statusCode = httpException.response.code.takeIf { it in 100..599 }
        val category = when (statusCode) {
            in 400..499 -> "http_4xx"
            in 500..599 -> "http_5xx"
            else -> "http_other"
        }
        return ChatPhotoLoadFailure(category, statusCode)
    }

    // Order matters: the exceptions above io_error are all IOException subclasses, so io_error
    // must stay after them.
    val category = when {
        causes.any { it is SocketTimeoutException } -> "timeout"
        causes.any { it is UnknownHostException } -> "dns"
        causes.any { it is SSLException } -> "tls"
        causes.any { it is FileNotFoundException } -> "file_missing"
        causes.any { it is IOException } -> "io_error"
        else -> "load_error"
    }
    return ChatPhotoLoadFailure(category)
}

fun chatPhotoLoadMetadata(
    stage: ChatPhotoLoadStage,
    failure: ChatPhotoLoadFailure? = null,
): Map<String, String> = buildMap {
    put("source", "chat_photo")
    put("phase", stage.code)
    failure?.statusCode?.takeIf { it in 100..599 }?.let { statusCode ->
        put("status_code", statusCode.toString())
    }
}
