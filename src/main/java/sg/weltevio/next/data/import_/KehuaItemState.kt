/*
 * Per-item import states; Gson maps each upper-case JSON name to its matching constant.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

enum class KehuaItemState {
    @SerializedName("PENDING") PENDING,
    @SerializedName("UPLOADING") UPLOADING,
    @SerializedName("DONE") DONE,
    @SerializedName("SKIPPED") SKIPPED,
    @SerializedName("FAILED") FAILED
}
