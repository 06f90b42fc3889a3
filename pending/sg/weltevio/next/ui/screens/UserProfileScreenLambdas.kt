/*
 * Gathers the profile screen's composable slot values under numbered names in one object, so
 * callers read them as UserProfileScreenLambdas.lambdaN. Each field only holds a reference to an
 * existing value, so invoking a field draws exactly what the referenced value draws. The fields
 * are set once, when the object is first accessed.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object UserProfileScreenLambdas {

    internal val lambda1: @Composable (() -> Unit) = userProfileLambda1

    internal val lambda2: @Composable (() -> Unit) = userProfileLambda2

    internal val lambda3: @Composable (() -> Unit) = userProfileLambda3

    internal val lambda4: @Composable (() -> Unit) = userProfileLambda4

    internal val lambda5: @Composable (() -> Unit) = userProfileLambda5

    internal val lambda6: @Composable (() -> Unit) = userProfileLambda6

    internal val lambda7: @Composable (() -> Unit) = userProfileLambda7

    internal val lambda8: @Composable (() -> Unit) = userProfileLambda8

    internal val lambda9: @Composable (() -> Unit) = userProfileLambda9

    internal val lambda10: @Composable (() -> Unit) = userProfileLambda10

    internal val lambda11: @Composable (() -> Unit) = userProfileLambda11

    /**
     * Seven fields, this one included, take a RowScope receiver, so they only fit slots that
     * supply one, such as a Material3 Button content block. The rest are plain no-argument
     * content.
     */
    internal val lambda12: @Composable (RowScope.() -> Unit) = userProfileLambda12

    internal val lambda13: @Composable (() -> Unit) = userProfileLambda13

    internal val lambda14: @Composable (RowScope.() -> Unit) = userProfileLambda14

    internal val lambda15: @Composable (RowScope.() -> Unit) = cancelButtonLabel

    internal val lambda16: @Composable (() -> Unit) = unblockButtonLabel

    internal val lambda17: @Composable (() -> Unit) = unblockHintText

    internal val lambda18: @Composable (RowScope.() -> Unit) = userProfileLambda18

    internal val lambda19: @Composable (RowScope.() -> Unit) = userProfileLambda19

    internal val lambda20: @Composable (() -> Unit) = userProfileLambda20

    internal val lambda21: @Composable (RowScope.() -> Unit) = userProfileLambda21

    internal val lambda22: @Composable (RowScope.() -> Unit) = userProfileLambda22
}
