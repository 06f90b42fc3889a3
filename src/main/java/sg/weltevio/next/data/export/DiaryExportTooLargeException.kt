package sg.weltevio.next.data.export

/**
 * Thrown when a PDF export passes its image, pixel or page limit. The message asks for a shorter
 * date range.
 */
class DiaryExportTooLargeException : IllegalStateException(DiaryPdfWriter.LIMIT_MESSAGE)
