/*
 * Cancel-job payload that holds only an integer error code and a message.
 */
package sg.weltevio.next.data.import_

import com.google.gson.annotations.SerializedName

data class CancelJobData(
    @SerializedName("error") val error: Int,
    @SerializedName("msg") val msg: String
)
