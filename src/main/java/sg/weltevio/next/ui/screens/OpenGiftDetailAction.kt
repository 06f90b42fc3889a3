/*
 * Binds a Context so that a gift oid alone is enough to open GiftDetailActivity.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

internal class OpenGiftDetailAction(
    private val context: Context,
) : (String) -> Unit {
    override fun invoke(giftOid: String) {
        GiftDetailActivity.open(context, giftOid)
    }
}
