package sg.weltevio.next.data.export

import java.io.File

/**
 * A written export waiting to be saved where the user picks. owner is the account it was made
 * for, count the number of diaries in it, and failedImages the images the PDF could not include
 * (always 0 for TXT).
 */
class PreparedDiaryExport(
    val file: File,
    val owner: String,
    val format: DiaryExportFormat,
    val count: Int,
    val failedImages: Int,
) {
    /** Deletes the export's directory under diary_exports, with the file and its spool. */
    fun discard() {
        file.parentFile?.deleteRecursively()
    }
}
