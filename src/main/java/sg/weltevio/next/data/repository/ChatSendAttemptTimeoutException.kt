/*
 * As an IOException, userFacingSendError turns it into the tap-to-retry send error.
 */
package sg.weltevio.next.data.repository

import java.io.IOException

class ChatSendAttemptTimeoutException : IOException("发送超时")
