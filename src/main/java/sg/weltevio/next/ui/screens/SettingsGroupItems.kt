/*
 * Draws two settings rows, one for the friend limit and one for the stranger limit, with a divider
 * between them. Each row's value text comes from getLabel and its current limit. A click only sets
 * that row's sheet flag to true. The limits and flags are state holders shared with the caller, so
 * changes made elsewhere show here on recomposition.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import sg.weltevio.next.ui.components.SettingsClickItem
import sg.weltevio.next.ui.components.SettingsDivider
import sg.weltevio.next.ui.icons.LucidIcon

internal class SettingsGroupItems(
    private val friendLimitState: MutableState<Int>,
    private val showFriendSheetState: MutableState<Boolean>,
    private val strangerLimitState: MutableState<Int>,
    private val showStrangerSheetState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        SettingsClickItem(
            "\u597d\u53cb\u53ef\u89c1\u7bc7\u6570",
            LucidIcon.People,
            getLabel(friendLimitState.value),
            onClick = { showFriendSheetState.value = true },
        )
        SettingsDivider()
        // Only this row passes true as getLabel's second argument.
        SettingsClickItem(
            "\u964c\u751f\u4eba\u53ef\u89c1\u7bc7\u6570",
            LucidIcon.Visibility,
            getLabel(strangerLimitState.value, true),
            onClick = { showStrangerSheetState.value = true },
        )
    }
}
