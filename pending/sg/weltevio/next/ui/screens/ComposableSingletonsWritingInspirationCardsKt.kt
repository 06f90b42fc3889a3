/*
 * Keeps three composable lambdas taking a RowScope receiver in one object's fields, so each is
 * built once when the object initializes and the same instance is reused wherever it is read.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

public object `ComposableSingletons$WritingInspirationCardsKt` {
  /**
   * The integer is this lambda's key, distinct across the three fields; false turns off change
   * tracking for the wrapped instance.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-135993887, false,
    `ComposableSingletons$WritingInspirationCardsKt$1`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-227171323, false,
    `ComposableSingletons$WritingInspirationCardsKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1226981062, false,
    `ComposableSingletons$WritingInspirationCardsKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
