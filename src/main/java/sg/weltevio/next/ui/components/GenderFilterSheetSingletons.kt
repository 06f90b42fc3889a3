/*
 * Exposes one shared lambda that forwards its RowScope argument to
 * GenderFilterSheetCancelLabel.invoke.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object GenderFilterSheetSingletons {
    val genderFilterCancelLabel: @Composable (RowScope) -> Unit = { it: RowScope ->
        GenderFilterSheetCancelLabel.invoke(it)
    }
}
