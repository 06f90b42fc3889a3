/*
 * Adapts the engine's archive diagnostic recorder into a three-argument function that passes the
 * entry name, message and optional SQLite page count straight through.
 */
package sg.weltevio.next.data.import_

internal class RecordArchiveDiagnosticFunction(
    private val engine: KehuaImportEngine
) : Function3<String, String, Int?, Unit> {
    override fun invoke(entryName: String, message: String, sqlitePageCount: Int?) {
        engine.recordArchiveDiagnostic(entryName, message, sqlitePageCount)
    }
}
