/*
 * Holds the data an invitation share needs; the brand logo defaults to null.
 */
package sg.weltevio.next.ui.components

import android.graphics.Bitmap

data class InvitationShareContent(
    val code: String,
    val userName: String,
    val usedCount: Int,
    val rewardDays: Int,
    val brandLogo: Bitmap? = null
)
