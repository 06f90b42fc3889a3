/*
 * Holds seventeen composable lambdas in one object, so each is created once and the same instance
 * is reused wherever it is referenced. Every body is empty, so invoking any of them adds nothing
 * to the UI.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletons_DiaryCardKt {
  internal val lambda_1: @Composable () -> Unit = {}
  internal val lambda_2: @Composable () -> Unit = {}
  internal val lambda_3: @Composable () -> Unit = {}
  internal val lambda_4: @Composable () -> Unit = {}
  internal val lambda_5: @Composable () -> Unit = {}
  internal val lambda_6: @Composable () -> Unit = {}
  internal val lambda_7: @Composable () -> Unit = {}
  internal val lambda_8: @Composable () -> Unit = {}
  internal val lambda_9: @Composable () -> Unit = {}
  internal val lambda_10: @Composable () -> Unit = {}
  internal val lambda_11: @Composable () -> Unit = {}
  internal val lambda_12: @Composable () -> Unit = {}
  internal val lambda_13: @Composable () -> Unit = {}
  /**
   * These two take RowScope as receiver, so they can be invoked only with a RowScope in hand, as
   * inside a Row's content.
   */
  internal val lambda_14: @Composable RowScope.() -> Unit = {}
  internal val lambda_15: @Composable RowScope.() -> Unit = {}
  internal val lambda_16: @Composable () -> Unit = {}
  internal val lambda_17: @Composable () -> Unit = {}
}
