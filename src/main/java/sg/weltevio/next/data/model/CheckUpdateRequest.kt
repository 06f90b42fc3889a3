/*
 * Update-check body in which platform defaults to android and manual to false unless the caller
 * sets them.
 */
package sg.weltevio.next.data.model

data class CheckUpdateRequest(
    val version: String,
    val platform: String = "android",
    val manual: Boolean = false
)
