package sg.weltevio.next.data.repository

/**
 * This constant is file-private, so only code in this file sees it.
 */
private const val CHAT_ERROR_EXIST = 0x05
