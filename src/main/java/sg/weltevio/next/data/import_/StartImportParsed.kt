/*
 * Sets the import state to the Parsing phase, then parses the zip archive and sends parse
 * diagnostics back into this engine.
 */
package sg.weltevio.next.data.import_

import android.net.Uri

private fun KehuaImportEngine.parseArchiveForImport(zipUri: Uri): KehuaArchive.Parsed {
    _state.value = _state.value.copy(phase = KehuaImportEngine.Phase.Parsing)
    return KehuaArchive.parse(context, zipUri, RecordArchiveDiagnosticFunction(this))
}
