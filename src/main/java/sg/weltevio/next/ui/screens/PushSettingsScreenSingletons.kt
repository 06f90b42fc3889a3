package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.jvm.functions.Function2
import sg.weltevio.next.ui.theme.wqyMicrohei

// Shared composable lambda instances used by the push settings screen.
@Suppress("UNCHECKED_CAST")
object PushSettingsScreenSingletons {
    // Screen title.
    internal var pushSettingsTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(-1775962675, false, @Composable {
        // The explicit bold weight and wqyMicrohei family take precedence over the weight and
        // family in titleMedium. The text itself is an escaped Unicode string.
        Text(
            "\u6d88\u606f\u63a8\u9001",
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            style = MaterialTheme.typography.titleMedium
        )
    }) as Function2<Composer, Int, Unit>

    // Back navigation icon.
    internal var pushSettingsBackIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(-191845106, false, @Composable {
        // At 20 dp, this icon is smaller than the Material default of 24 dp. "Back" is the content
        // description that accessibility services read.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "Back",
            Modifier.size(20.dp)
        )
    }) as Function2<Composer, Int, Unit>
}
