/*
 * Immutable record that pairs a message with the owner ID and chatOid it belongs to.
 */
package sg.weltevio.next.data.repository

import sg.weltevio.next.domain.model.Message

data class OutgoingPhotoUpdate(
    val ownerId: String,
    val chatOid: String,
    val message: Message
)
