/*
 * Feedback capability flags; the next_step key maps to nextStep, which defaults to false.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackCapabilitiesDto(
    @SerializedName("next_step")
    val nextStep: Boolean = false
)
