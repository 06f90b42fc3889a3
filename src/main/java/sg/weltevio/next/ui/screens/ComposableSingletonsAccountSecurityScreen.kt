package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * ComposableSingletons 避免每次 recomposition 都创建新的 Lambda 对象
 */
public object ComposableSingletonsAccountSecurityScreen {
    internal val lambda_1: @Composable () -> Unit = { AccountSecurityScreenLambda1() }

    /**
     * Property numbers do not follow object numbers. For example, lambda_2 calls
     * AccountSecurityScreenLambda4 and lambda_10 calls AccountSecurityScreenLambda2.
     */
    internal val lambda_2: @Composable () -> Unit = { AccountSecurityScreenLambda4() }

    internal val lambda_3: @Composable () -> Unit = { AccountSecurityScreenLambda5() }

    internal val lambda_4: @Composable () -> Unit = { AccountSecurityScreenLambda6() }

    internal val lambda_5: @Composable () -> Unit = { AccountSecurityScreenLambda7() }

    internal val lambda_6: @Composable () -> Unit = { AccountSecurityScreenLambda8() }

    internal val lambda_7: @Composable () -> Unit = { AccountSecurityScreenLambda9() }

    internal val lambda_8: @Composable () -> Unit = { AccountSecurityScreenLambda10() }

    /**
     * Only this property has a RowScope receiver. It passes that scope on, so it fits only
     * Row-scoped content slots.
     */
    internal val lambda_9: @Composable RowScope.() -> Unit = { AccountSecurityScreenLambda11(this) }

    internal val lambda_10: @Composable () -> Unit = { AccountSecurityScreenLambda2() }

    internal val lambda_11: @Composable () -> Unit = { AccountSecurityScreenLambda3() }
}
