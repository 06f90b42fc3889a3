/*
 * Binds one ticket, so invoking the action passes that ticket's oid to the open-ticket callback.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.domain.model.FeedbackThreadTicket

internal class OpenTicketAction(
    private val onOpenTicket: (String) -> Unit,
    private val ticket: FeedbackThreadTicket,
) {
    operator fun invoke() = onOpenTicket(ticket.oid)
}
