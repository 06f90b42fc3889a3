/*
 * Plain Exception subclass whose only state is the message given to its constructor.
 */
package sg.weltevio.next.data.repository

class CommentRejectedException(message: String) : Exception(message)
