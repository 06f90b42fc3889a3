/*
 * Import job states, read by Gson from matching upper-case JSON strings.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

enum class KehuaJobState {
    @SerializedName("ACTIVE") ACTIVE,
    @SerializedName("DONE") DONE,
    @SerializedName("CANCELED") CANCELED,
}
