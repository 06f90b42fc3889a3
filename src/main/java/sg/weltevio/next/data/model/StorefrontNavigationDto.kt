/*
 * Carries an optional close content description, read from the snake_case JSON key.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class StorefrontNavigationDto(
    @SerializedName("close_content_description") val closeContentDescription: String? = null,
)
