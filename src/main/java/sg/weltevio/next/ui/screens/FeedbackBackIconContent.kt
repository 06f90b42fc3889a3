/*
 * Back-navigation button that calls the supplied onBack callback when tapped; the feedback top bar
 * places it as its navigation icon.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import kotlin.Unit

internal class FeedbackBackIconContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(
        ) {
          IconButton(
              onClick = onBack,
              content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) },
          )
      }
}
