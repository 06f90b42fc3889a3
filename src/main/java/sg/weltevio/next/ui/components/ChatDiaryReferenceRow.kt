/*
 * Holds a diary oid with a label and an optional payload preview.
 */
package sg.weltevio.next.ui.components

data class ChatDiaryReferenceRow(
    val diaryOid: String,
    val label: String,
    val payloadPreview: String?,
)
