/*
 * Lists the export formats with each one's file extension and MIME type.
 */
package sg.weltevio.next.data.export

enum class DiaryExportFormat(val extension: String, val mime: String) { TXT("txt", "text/plain"), PDF("pdf", "application/pdf") }
