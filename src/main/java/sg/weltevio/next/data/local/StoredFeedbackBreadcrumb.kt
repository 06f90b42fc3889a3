/*
 * One recorded feedback event: its time, category, name, optional result and string metadata.
 */
package sg.weltevio.next.data.local

internal data class StoredFeedbackBreadcrumb(
    val occurredAtMillis: Long,
    val category: String,
    val name: String,
    val result: String?,
    val metadata: Map<String, String>
)
