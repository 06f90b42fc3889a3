package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object ComposableSingletonsGenderFilterSheetKt {
    /**
     * Held in an object, so every caller gets the same lambda instance.
     */
    val lambda1: @Composable (RowScope) -> Unit = { it: RowScope ->
        ComposableSingletonsGenderFilterSheetKt1.invoke(it)
    }
}
