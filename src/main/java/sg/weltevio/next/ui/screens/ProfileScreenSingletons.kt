/*
 * Holds one reusable lazy-list item lambda that puts a 24 dp vertical gap between sections; the
 * var can be reassigned to change the gap.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ProfileScreenSingletons {
    @JvmField
    var sectionGap: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
