/*
 * Keeps the share screen's title text and back icon as two composable lambdas, each created once
 * with the object and reused across recompositions instead of being rebuilt on every pass.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function2
import sg.weltevio.next.ui.theme.wqyMicrohei

// Shared composable lambda instances used by the share-to-friend screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ShareImageToFriendActivityKt` {
    // Screen title.
    internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-174416525, false, @Composable {
        // The title is drawn in the wqyMicrohei font family from the app theme rather than the
        // default typography font.
        Text("\u53d1\u9001\u7ed9\u597d\u53cb", fontFamily = wqyMicrohei)
    }) as Function2<Composer, Int, Unit>

    // Back navigation icon.
    internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(100212754, false, @Composable {
        // The string argument is the icon's content description, which gives accessibility
        // services a spoken label for the back button.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "\u8fd4\u56de")
    }) as Function2<Composer, Int, Unit>
}
