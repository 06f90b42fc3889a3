package sg.weltevio.next.data.export

import android.graphics.Bitmap
import java.io.File
import sg.weltevio.next.data.model.DiaryImageDto

/**
 * Loads one diary image for the PDF writer through the exporter's image client, with the
 * export's token, using [directory] for the download. Null means the image could not be loaded.
 */
internal class PdfImageReader(
    private val exporter: DiaryExporter,
    private val token: String,
    private val directory: File,
    private val guard: suspend () -> Unit,
) : suspend (DiaryImageDto) -> Bitmap? {
    override suspend fun invoke(image: DiaryImageDto): Bitmap? =
        exporter.loadImage(image, token, directory, guard)
}
