/*
 * Holds the font scale settings title and back icon as composable lambda instances, each created
 * once when the object initializes.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambda instances used by the font scale settings screen.
 */
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletons_FontScaleSettingsScreenKt {
  /**
   * False is the tracked flag, and the two keys differ.
   */
  internal val lambda_1: @Composable () -> Unit =
    composableLambdaInstance(1836715705, false, fontScaleSettingsLambda1) as @Composable () -> Unit
  internal val lambda_2: @Composable () -> Unit =
    composableLambdaInstance(-1921576232, false, fontScaleSettingsLambda2) as @Composable () -> Unit
}
