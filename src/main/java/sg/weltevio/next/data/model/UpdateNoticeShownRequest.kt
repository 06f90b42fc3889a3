/*
 * Reports that an update notice for a version was shown; platform defaults to "android".
 */
package sg.weltevio.next.data.model

data class UpdateNoticeShownRequest(val version: String, val platform: String = "android")
