/*
 * Draws the list of member-only font choices, one FontOptionRow per entry of MemberFontOptions,
 * with a divider between neighbours. Each row checks itself against selectedOption to get its
 * selected mark. A tap goes to selectFont along with the three feedback state holders. The upgrade
 * action opens ProActivity tagged FONT_SETTINGS.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.local.AppFontOption
import sg.weltevio.next.data.model.MembershipEntrySource

/**
 * Holds the inputs captured for one rendering; the MutableState holders are never read here, only
 * handed on to selectFont for each tap.
 */
private class MemberFontOptionRows(
    private val selectedOption: AppFontOption,
    private val isPro: Boolean,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val scope: CoroutineScope,
    private val feedbackVisible: MutableState<Boolean>,
    private val feedbackOption: MutableState<AppFontOption>,
    private val feedbackStage: MutableState<FontApplyStage>
) {
    @Composable
    operator fun invoke() {
        MemberFontOptions.forEachIndexed { index, option ->
            FontOptionRow(
                option = option,
                selected = selectedOption == option,
                // Member fonts stay locked for users without a Pro membership
                locked = !isPro,
                onClick = {
                    selectFont(
                        haptic = haptic,
                        isPro = isPro,
                        context = context,
                        option = option,
                        scope = scope,
                        feedbackVisible = feedbackVisible,
                        feedbackOption = feedbackOption,
                        feedbackStage = feedbackStage,
                        selectedOption = selectedOption
                    )
                },
                onUpgradeClick = { ProActivity.open(context, MembershipEntrySource.FONT_SETTINGS) }
            )
            // Dividers go only between rows: three options give two dividers, a single option
            // gives none and an empty list draws nothing.
            if (index != MemberFontOptions.lastIndex) FontOptionDivider()
        }
    }
}
