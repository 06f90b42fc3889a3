/*
 * Error carrying a message plus an optional status and unavailable/rejected flags, both false by
 * default.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.data.model.FreeProStatusDto

class FreeProException(
    override val message: String,
    val status: FreeProStatusDto? = null,
    val unavailable: Boolean = false,
    val rejected: Boolean = false
) : Exception(message)
