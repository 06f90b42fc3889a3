/*
 * Centered top app bar for the feedback detail screen with a fixed title, a back button from
 * FeedbackBackIconContent wired to onBack, and the theme background as its container color.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

import kotlin.Unit

private class FeedbackTopBarContent(
    private val onBack: () -> Unit,
) {
    /**
     * The opt-in is required because CenterAlignedTopAppBar is experimental in Material 3.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(
        ) {
          CenterAlignedTopAppBar(
              title = { Text("反馈详情") },
              navigationIcon = {
                  FeedbackBackIconContent(onBack)()
              },
              colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = MaterialTheme.colorScheme.background),
          )
      }
}
