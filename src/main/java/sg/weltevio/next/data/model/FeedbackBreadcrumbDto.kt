/*
 * One feedback breadcrumb event with its time, category, name, optional result and string
 * metadata.
 */
package sg.weltevio.next.data.model

import com.google.gson.annotations.SerializedName

data class FeedbackBreadcrumbDto(
    @SerializedName("occurred_at")
    val occurredAt: String,
    val category: String,
    val name: String,
    val result: String? = null,
    val metadata: Map<String, String> = emptyMap()
)
