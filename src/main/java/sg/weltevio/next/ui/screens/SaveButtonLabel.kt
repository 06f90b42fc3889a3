package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class SaveButtonLabel(private val saving: Boolean) {
    @Composable
    operator fun invoke(p1: RowScope) {
                    // The label switches to the in-progress text while saving is true.
                    Text(if (saving) "保存中…" else "保存")
                }
}
