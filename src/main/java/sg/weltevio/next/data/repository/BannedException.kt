/*
 * A plain exception that carries only the message it is given.
 */
package sg.weltevio.next.data.repository

class BannedException(message: String): Exception(message)
