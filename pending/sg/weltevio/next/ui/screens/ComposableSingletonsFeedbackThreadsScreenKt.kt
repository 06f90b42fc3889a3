/*
 * Wraps sixteen feedbackThreadsLambda values in composable lambda instances and holds them as
 * fields of one object, so each wrapper is created once when the object initializes and the same
 * instance is returned on every read. Each field passes a fixed integer key, false as the tracked
 * flag, and its block to composableLambdaInstance. It then casts the result to the lambda type
 * that callers expect. The fields come in three shapes: plain content, LazyItemScope item content
 * and RowScope content. Each cast must match the receiver of the block it wraps.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared composable lambda instances used by the feedback threads screen.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$FeedbackThreadsScreenKt` {
  /**
   * Every key in this object differs from the other fifteen, so no two wrappers share an identity.
   */
  internal val lambda_1: @Composable () -> Unit =
    composableLambdaInstance(729647157, false, feedbackThreadsLambda1) as @Composable () -> Unit
  /**
   * Wraps the auto-mirrored back-arrow icon, whose content description is "返回".
   */
  internal val lambda_2: @Composable () -> Unit =
    composableLambdaInstance(-2069557100, false, feedbackThreadsLambda2) as @Composable () -> Unit
  internal val lambda_3: @Composable () -> Unit =
    composableLambdaInstance(-1313592025, false, feedbackThreadsLambda3) as @Composable () -> Unit
  /**
   * The LazyItemScope receiver means this value can only be invoked as item content inside a lazy
   * list.
   */
  internal val lambda_4: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(-2008676129, false, feedbackThreadsLambda4) as @Composable LazyItemScope.() -> Unit
  internal val lambda_5: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(714826673, false, feedbackThreadsLambda5) as @Composable LazyItemScope.() -> Unit
  /**
   * The RowScope receiver ties this content to a Row-style parent.
   */
  internal val lambda_6: @Composable RowScope.() -> Unit =
    composableLambdaInstance(-238598185, false, feedbackThreadsLambda6) as @Composable RowScope.() -> Unit
  internal val lambda_7: @Composable RowScope.() -> Unit =
    composableLambdaInstance(1501836451, false, feedbackThreadsLambda7) as @Composable RowScope.() -> Unit
  internal val lambda_8: @Composable () -> Unit =
    composableLambdaInstance(478710869, false, feedbackThreadsLambda8) as @Composable () -> Unit
  internal val lambda_9: @Composable () -> Unit =
    composableLambdaInstance(199675188, false, feedbackThreadsLambda9) as @Composable () -> Unit
  internal val lambda_10: @Composable RowScope.() -> Unit =
    composableLambdaInstance(1059151949, false, feedbackThreadsLambda10) as @Composable RowScope.() -> Unit
  internal val lambda_11: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(864780679, false, feedbackThreadsLambda11) as @Composable LazyItemScope.() -> Unit
  internal val lambda_12: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(-490719736, false, feedbackThreadsLambda12) as @Composable LazyItemScope.() -> Unit
  internal val lambda_13: @Composable LazyItemScope.() -> Unit =
    composableLambdaInstance(-206406987, false, feedbackThreadsLambda13) as @Composable LazyItemScope.() -> Unit
  internal val lambda_14: @Composable RowScope.() -> Unit =
    composableLambdaInstance(2014752590, false, feedbackThreadsLambda14) as @Composable RowScope.() -> Unit
  /**
   * Wraps the 12sp "移除" (remove) label.
   */
  internal val lambda_15: @Composable RowScope.() -> Unit =
    composableLambdaInstance(1523876926, false, feedbackThreadsLambda15) as @Composable RowScope.() -> Unit
  /**
   * Wraps the 14sp prompt that asks the user to keep talking about the issue.
   */
  internal val lambda_16: @Composable () -> Unit =
    composableLambdaInstance(-1326807319, false, feedbackThreadsLambda16) as @Composable () -> Unit
}
