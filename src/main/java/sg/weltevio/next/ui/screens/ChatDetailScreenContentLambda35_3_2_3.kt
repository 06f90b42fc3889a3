package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Overflow menu items: search, then report, then block or unblock depending on iBlocked. Every
 * item closes the menu before acting.
 */
internal class ChatDetailScreenContentLambda35_3_2_3(private val context: Context, private val chatOid: String, private val showMenu: MutableState<Boolean>, private val showReportDialog: MutableState<Boolean>, private val iBlocked: MutableState<Boolean>, private val showUnblockConfirm: MutableState<Boolean>, private val showBlockDialog: MutableState<Boolean>) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(columnScope: ColumnScope, composer: Composer, flags: Int) {
        sourceInformation(composer, "C2292@104040L178,2290@103887L366,2299@104480L160,2297@104286L388:ChatDetailScreen.kt#31ctji")
        // If the caller reports no changes and the composer may skip, the items from the last
        // composition are reused as they are.
        if ((flags and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-499780322, flags, -1, "sg.weltevio.next.ui.screens.ChatDetailScreenContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ChatDetailScreen.kt:2290)")
        }
        val searchItemText = `ComposableSingletons$ChatDetailScreenKt`.INSTANCE.`getLambda_3$app_pushFullRelease`()
        composer.startReplaceGroup(104054838)
        sourceInformation(composer, "CC(remember):ChatDetailScreen.kt#9igjgp")
        // The search callback is rebuilt only when context or chatOid changes. A different
        // showMenu object alone keeps the old callback.
        val value = composer.changedInstance(context) or composer.changed(chatOid)
        val context = context
        val chatOid = chatOid
        val showMenu = showMenu
        var rememberedValue = composer.rememberedValue()
        if (value || rememberedValue == Composer.Companion.Empty) {
            var chatDetailScreenContentLambda35_3_2_3_openChatSearch: (() -> Unit) = {
                openChatSearch(context, chatOid, showMenu)
            }
            composer.updateRememberedValue(chatDetailScreenContentLambda35_3_2_3_openChatSearch)
            rememberedValue = chatDetailScreenContentLambda35_3_2_3_openChatSearch
        }
        val onSearchClick = rememberedValue as Function0<Unit>
        composer.endReplaceGroup()
        DropdownMenuItem(searchItemText, onSearchClick, null, null, null, false, null, null, null, composer, 6, 508)
        val reportItemText = `ComposableSingletons$ChatDetailScreenKt`.INSTANCE.`getLambda_4$app_pushFullRelease`()
        composer.startReplaceGroup(104068900)
        sourceInformation(composer, "CC(remember):ChatDetailScreen.kt#9igjgp")
        val showMenu2 = showMenu
        val showReportDialog = showReportDialog
        var rememberedValue2 = composer.rememberedValue()
        // The report callback has no keys, so it is built once and keeps the first showMenu and
        // showReportDialog it captured.
        if (rememberedValue2 == Composer.Companion.Empty) {
            val openReportDialog = {
                showMenu2.value = false
                showReportDialog.value = true }
            composer.updateRememberedValue(openReportDialog)
            rememberedValue2 = openReportDialog
        }
        val onReportClick = rememberedValue2 as Function0<Unit>
        composer.endReplaceGroup()
        DropdownMenuItem(reportItemText, onReportClick, null, null, null, false, null, null, null, composer, 54, 508)
        // Each branch sits in its own replace group, so flipping iBlocked swaps the unblock item
        // for the block item and does not reuse the other branch's remembered callback.
        if (iBlocked.value) {
            composer.startReplaceGroup(-1068582154)
            sourceInformation(composer, "2307@104963L174,2305@104759L416")
            val unblockItemText = `ComposableSingletons$ChatDetailScreenKt`.INSTANCE.`getLambda_5$app_pushFullRelease`()
            composer.startReplaceGroup(104084370)
            sourceInformation(composer, "CC(remember):ChatDetailScreen.kt#9igjgp")
            val showMenu3 = showMenu
            val showUnblockConfirm = showUnblockConfirm
            var rememberedValue3 = composer.rememberedValue()
            // Built once like the report callback. It closes the menu and then raises the unblock
            // confirmation.
            if (rememberedValue3 == Composer.Companion.Empty) {
                val openUnblockConfirm = {
                    showMenu3.value = false
                    showUnblockConfirm.value = true }
                composer.updateRememberedValue(openUnblockConfirm)
                rememberedValue3 = openUnblockConfirm
            }
            val onUnblockClick = rememberedValue3 as Function0<Unit>
            composer.endReplaceGroup()
            DropdownMenuItem(unblockItemText, onUnblockClick, null, null, null, false, null, null, null, composer, 54, 508)
            composer.endReplaceGroup()
        } else {
            composer.startReplaceGroup(-1068092261)
            sourceInformation(composer, "2315@105455L171,2313@105253L411")
            val blockItemText = `ComposableSingletons$ChatDetailScreenKt`.INSTANCE.`getLambda_6$app_pushFullRelease`()
            composer.startReplaceGroup(104100111)
            sourceInformation(composer, "CC(remember):ChatDetailScreen.kt#9igjgp")
            val showMenu4 = showMenu
            val showBlockDialog = showBlockDialog
            var rememberedValue4 = composer.rememberedValue()
            // Built once. It closes the menu and then opens the block dialog.
            if (rememberedValue4 == Composer.Companion.Empty) {
                val openBlockDialog = {
                    showMenu4.value = false
                    showBlockDialog.value = true }
                composer.updateRememberedValue(openBlockDialog)
                rememberedValue4 = openBlockDialog
            }
            val onBlockClick = rememberedValue4 as Function0<Unit>
            composer.endReplaceGroup()
            DropdownMenuItem(blockItemText, onBlockClick, null, null, null, false, null, null, null, composer, 54, 508)
            composer.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    private fun openChatSearch(context: Context, chatOid: String, showMenu: MutableState<Boolean>) {
        // The menu is closed before the search activity starts, so it is already dismissed when
        // the user returns.
        showMenu.value = false
        ChatSearchActivity.Companion.open(context, chatOid)
    }
}
