/*
 * Opens FeedbackThreadsActivity for a ticket oid, supplying the bound Context and myUserOid on
 * every call.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

private class OpenTicketThreadAction(
    private val context: Context,
    private val myUserOid: String,
) : (String) -> Unit {
    override fun invoke(ticketOid: String) {
        FeedbackThreadsActivity.open(context, myUserOid, ticketOid)
    }
}
