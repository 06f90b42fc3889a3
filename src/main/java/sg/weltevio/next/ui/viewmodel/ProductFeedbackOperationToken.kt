/*
 * Tags work with a user, chat and epoch; isCurrent holds only when all three match the active
 * values.
 */
package sg.weltevio.next.ui.viewmodel

internal data class ProductFeedbackOperationToken(
    val userOid: String,
    val chatOid: String,
    val epoch: Long,
) {
    fun isCurrent(activeUserOid: String?, activeChatOid: String?, activeEpoch: Long): Boolean {
        return userOid == activeUserOid && chatOid == activeChatOid && epoch == activeEpoch
    }
}
