/*
 * Single-field wrapper whose JSON object holds the optional popup under the key popup.
 */
package sg.weltevio.next.data.model

data class AppPopupResponse(
    val popup: AppPopupDto? = null  // null = 無彈窗
)
