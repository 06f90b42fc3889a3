/*
 * Draws the standard font choices the same way as the member list, one FontOptionRow per entry of
 * StandardFontOptions with dividers in between. Here every row is unlocked and no upgrade action
 * is supplied. Taps still go to selectFont with the same arguments, isPro included.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.local.AppFontOption

private class StandardFontOptionRows(
    private val selectedOption: AppFontOption,
    private val haptic: HapticFeedback,
    private val isPro: Boolean,
    private val context: Context,
    private val scope: CoroutineScope,
    private val feedbackVisible: MutableState<Boolean>,
    private val feedbackOption: MutableState<AppFontOption>,
    private val feedbackStage: MutableState<FontApplyStage>
) {
    @Composable
    operator fun invoke() {
        StandardFontOptions.forEachIndexed { index, option ->
            FontOptionRow(
                option = option,
                selected = selectedOption == option,
                locked = false,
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
                }
            )
            // Skipping the last index keeps a trailing divider off the list; an empty list draws
            // nothing at all.
            if (index != StandardFontOptions.lastIndex) FontOptionDivider()
        }
    }
}
