package sg.weltevio.next.data.model

/**
 * Read API 响应
 */
data class PullReadResponse(
    val error: Int,
    val msg: String,
)
