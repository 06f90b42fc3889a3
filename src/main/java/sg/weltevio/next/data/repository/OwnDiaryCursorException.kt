/*
 * IOException raised when a paging response's cursor cannot continue pagination.
 */
package sg.weltevio.next.data.repository

import java.io.IOException

internal class OwnDiaryCursorException(message: String) : IOException(message)
