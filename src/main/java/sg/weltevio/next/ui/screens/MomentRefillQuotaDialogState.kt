/*
 * Wraps a nullable MomentRefillQuota, so this dialog state can exist while no quota is present.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.model.MomentRefillQuota

internal data class MomentRefillQuotaDialogState(
    val quota: MomentRefillQuota?,
)
