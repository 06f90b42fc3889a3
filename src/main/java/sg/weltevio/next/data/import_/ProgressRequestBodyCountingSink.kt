/*
 * Wraps an Okio sink so that each write is forwarded first, then its byte count is added to a
 * shared running total that is reported to the request body.
 */
package sg.weltevio.next.data.import_

import kotlin.jvm.internal.Ref
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink

private class ProgressRequestBodyCountingSink(
    sink: BufferedSink,
    private val bytesWritten: Ref.LongRef,
    private val body: KehuaImportEngine.ProgressRequestBody
) : ForwardingSink(sink) {
    override fun write(source: Buffer, byteCount: Long) {
        super.write(source, byteCount)
        bytesWritten.element += byteCount
        body.onBytesWritten(bytesWritten.element)
    }
}
