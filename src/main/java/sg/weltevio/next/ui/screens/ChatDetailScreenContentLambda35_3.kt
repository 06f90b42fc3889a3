@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxScopeInstance
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import sg.weltevio.next.ui.components.FeedbackThreadSummary
import sg.weltevio.next.ui.components.FeedbackThreadsEntryButton

/**
 * Trailing actions for the chat header. A feedback assistant chat shows only the threads entry
 * button. Every other chat shows the overflow button with its dropdown. The two are exclusive
 * because both branches test isFeedbackAssistant.
 */
internal class ChatDetailScreenContentLambda35_3(private val isFeedbackAssistant: Boolean, private val feedbackThreads: FeedbackThreadSummary, private val context: Context, private val myUserOid: String?, private val overlayMenuColor: Long, private val showMenu: MutableState<Boolean>, private val chatOid: String, private val showReportDialog: MutableState<Boolean>, private val iBlocked: MutableState<Boolean>, private val showUnblockConfirm: MutableState<Boolean>, private val showBlockDialog: MutableState<Boolean>) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(rowScope: RowScope, composer: Composer, flags: Int) {
        sourceInformation(composer, "C2281@103349L2405:ChatDetailScreen.kt#31ctji")
        if ((flags and 17) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1002862369, flags, -1, "sg.weltevio.next.ui.screens.ChatDetailScreenContent.<anonymous>.<anonymous> (ChatDetailScreen.kt:2274)")
        }
        // The group wraps the conditional button, so the slots after it line up whether or not the
        // button was emitted.
        composer.startReplaceGroup(-1604719379)
        sourceInformation(composer, "2277@103175L52,2275@103030L224")
        if (isFeedbackAssistant) {
            val needsReplyCount = feedbackThreads.needsReplyCount
            composer.startReplaceGroup(-1604712422)
            sourceInformation(composer, "CC(remember):ChatDetailScreen.kt#9igjgp")
            // Rebuilt when context or myUserOid changes. myUserOid may be null and is passed to
            // the activity unchanged.
            val value = composer.changedInstance(context) or composer.changed(myUserOid)
            val context = context
            val myUserOid = myUserOid
            var rememberedValue = composer.rememberedValue()
            if (value || rememberedValue == Composer.Companion.Empty) {
                var chatDetailScreenContentLambda35_3_openFeedbackThreads: (() -> Unit) = {
                    FeedbackThreadsActivity.Companion.open(context, myUserOid)
                }
                composer.updateRememberedValue(chatDetailScreenContentLambda35_3_openFeedbackThreads)
                rememberedValue = chatDetailScreenContentLambda35_3_openFeedbackThreads
            }
            val onOpenThreads = rememberedValue as Function0<Unit>
            composer.endReplaceGroup()
            FeedbackThreadsEntryButton(needsReplyCount, onOpenThreads, composer, 0)
        }
        composer.endReplaceGroup()
        if (!isFeedbackAssistant) {
            val menuColor = overlayMenuColor
            val showMenu = showMenu
            val context = context
            val chatOid = chatOid
            val showReportDialog = showReportDialog
            val iBlocked = iBlocked
            val showUnblockConfirm = showUnblockConfirm
            val showBlockDialog = showBlockDialog
            // Inlined Box layout holding the overflow menu button and its dropdown.
            sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
            val modifier: Modifier = Modifier
            // Children are aligned to the top start, and the box's min constraints are not passed
            // down to them.
            val maybeCachedBoxMeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
            sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val currentCompositeKeyHash = composer.compoundKeyHash
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val materializeModifier = composer.materializeModifier(modifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // invalidApplier is called when the composer's applier is not an Applier.
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A node is created only while inserting. On recomposition the existing node is reused
            // and only the changed properties are set.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(maybeCachedBoxMeasurePolicy, ComposeUiNode.SetMeasurePolicy)
            updater.set(currentCompositionLocalMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is kept in a slot and sent to the node only for a new node or a changed
            // hash, which avoids a redundant update each pass.
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                composer.updateRememberedValue(currentCompositeKeyHash)
                composer.apply(currentCompositeKeyHash, setCompositeKeyHash)
            }
            updater.set(materializeModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
            val boxScopeInstance: BoxScope = BoxScopeInstance
            sourceInformationMarkerStart(composer, 1850699189, "C2282@103404L19,2282@103383L205,2287@103735L20,2289@103853L1875,2285@103617L2111:ChatDetailScreen.kt#31ctji")
            composer.startReplaceGroup(336792984)
            sourceInformation(composer, "CC(remember):ChatDetailScreen.kt#9igjgp")
            var rememberedValue2 = composer.rememberedValue()
            // Open and close callbacks have no keys. They are built once and always act on the
            // first showMenu they captured.
            if (rememberedValue2 == Composer.Companion.Empty) {
                val openMenu = {
                    showMenu.value = true }
                composer.updateRememberedValue(openMenu)
                rememberedValue2 = openMenu
            }
            val onMenuClick = rememberedValue2 as Function0<Unit>
            composer.endReplaceGroup()
            IconButton(onMenuClick, null, false, null, null, (`ComposableSingletons$ChatDetailScreenKt`.INSTANCE.`getLambda_2$app_pushFullRelease`()), composer, 196614, 30)
            // Reading showMenu.value here ties this scope to it, so opening or closing the menu
            // recomposes this block.
            val expanded = showMenu.value
            composer.startReplaceGroup(336803577)
            sourceInformation(composer, "CC(remember):ChatDetailScreen.kt#9igjgp")
            var rememberedValue3 = composer.rememberedValue()
            if (rememberedValue3 == Composer.Companion.Empty) {
                val closeMenu = {
                    showMenu.value = false }
                composer.updateRememberedValue(closeMenu)
                rememberedValue3 = closeMenu
            }
            val onDismissRequest = rememberedValue3 as Function0<Unit>
            composer.endReplaceGroup()
            // The item content is held under a fixed key. Each pass hands rememberComposableLambda
            // a new content object, which updates the held lambda so the items see the current
            // state objects.
            DropdownMenu(expanded, onDismissRequest, null, 0L, null, null, null, menuColor, 0.0f, 0.0f, null, (rememberComposableLambda(-499780322, true, ChatDetailScreenContentLambda35_3_2_3(context, chatOid, showMenu, showReportDialog, iBlocked, showUnblockConfirm, showBlockDialog), composer, 54) as Function3<ColumnScope, Composer, Int, Unit>), composer, 48, 48, 1916)
            // These close, in reverse order, the markers opened for the Box content, Box scope,
            // reusable node, Layout and Box. endNode sits between them to close startReusableNode,
            // and moving it would unbalance the groups.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
