/*
 * IOException subtype for a rejected publication, carrying only a caller-supplied message.
 */
package sg.weltevio.next.data.repository

import java.io.IOException

class DiaryPublicationRejectedException(message: String) : IOException(message)
