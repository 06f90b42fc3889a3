/*
 * Single-field JSON body that sends an image oid under the image_oid key.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class DiaryImageUploadCompleteRequest(
    @SerializedName("image_oid") val imageOid: String
)
