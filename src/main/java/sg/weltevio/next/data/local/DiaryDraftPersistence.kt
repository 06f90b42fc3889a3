/*
 * Reads and writes draft data as one JSON string; read may return null.
 */
package sg.weltevio.next.data.local

interface DiaryDraftPersistence {
    fun read(): String?
    fun write(json: String)
}
