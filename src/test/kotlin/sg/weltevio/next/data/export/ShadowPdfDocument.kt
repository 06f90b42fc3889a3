// Stands in for the native part of android.graphics.pdf.PdfDocument, which Robolectric does not
// have: pages are counted and writeTo writes a small PDF-headed file, so DiaryPdfWriter runs its
// real layout on Robolectric's canvas.
package sg.weltevio.next.data.export

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private var finishedPages = 0

    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    protected fun nativeFinishPage(page: Long) {
        finishedPages += 1
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        out.write("%PDF-1.4\n% pages: $finishedPages\n%%EOF\n".toByteArray(Charsets.US_ASCII))
    }

    @Implementation
    protected fun nativeClose(document: Long) = Unit

    companion object {
        /** A canvas handle from Robolectric's own canvas registry, which the page's Canvas draws on and releases. */
        @Implementation
        @JvmStatic
        protected fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            Canvas::class.java.getDeclaredMethod("nInitRaster", Long::class.javaPrimitiveType)
                .apply { isAccessible = true }
                .invoke(null, 0L) as Long
    }
}
