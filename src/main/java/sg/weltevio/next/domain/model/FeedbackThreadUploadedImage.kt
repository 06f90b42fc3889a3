/*
 * Pairs an uploaded image's id with the list of kinds it was uploaded as.
 */
package sg.weltevio.next.domain.model

data class FeedbackThreadUploadedImage(
    val imageOid: String,
    val uploadedKinds: List<String>,
)
