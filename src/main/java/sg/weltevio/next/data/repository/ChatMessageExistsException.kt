/*
 * Marks a send rejected because its client message id already exists, which recoverExistingMessage
 * resolves.
 */
package sg.weltevio.next.data.repository

class ChatMessageExistsException(message: String?): Exception(message)
