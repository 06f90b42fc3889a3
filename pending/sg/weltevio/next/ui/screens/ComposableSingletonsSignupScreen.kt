/*
 * Keeps three leading icons as composable lambdas that are created once and reused; all three
 * share the same tint, so the form fields look alike, and none carries a content description.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function2

// Leading icons for the signup form fields.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$SignupScreenKt` {
    internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(1949877857, false, @Composable {
        // A null content description marks the icon as decorative, so accessibility services skip
        // it. The onSurfaceVariant tint follows the active color scheme, which means the icon
        // changes with light or dark theme.
        Icon(Icons.Default.Person, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }) as Function2<Composer, Int, Unit>

    internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-394577910, false, @Composable {
        // Same tint and null description as the person icon, so the field icons match.
        Icon(Icons.Default.Lock, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }) as Function2<Composer, Int, Unit>

    internal var lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(-1968287025, false, @Composable {
        // The third icon also uses onSurfaceVariant, so a theme change affects all three icons the
        // same way.
        Icon(Icons.Default.Redeem, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }) as Function2<Composer, Int, Unit>
}
