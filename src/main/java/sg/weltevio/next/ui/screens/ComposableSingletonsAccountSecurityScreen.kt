package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * ComposableSingletons 避免每次 recomposition 都创建新的 Lambda 对象
 */
public object ComposableSingletonsAccountSecurityScreen {
    internal val lambda_1: @Composable () -> Unit = { lambda1() }

    /**
     * Property numbers do not follow lambda numbers. For example, lambda_2 calls lambda4 and
     * lambda_10 calls lambda2.
     */
    internal val lambda_2: @Composable () -> Unit = { lambda4() }

    internal val lambda_3: @Composable () -> Unit = { lambda5() }

    internal val lambda_4: @Composable () -> Unit = { lambda6() }

    internal val lambda_5: @Composable () -> Unit = { DeleteAccountLabel() }

    internal val lambda_6: @Composable () -> Unit = { AccountSecurityRowArrow() }

    internal val lambda_7: @Composable () -> Unit = { DeleteAccountBoldLabel() }

    internal val lambda_8: @Composable () -> Unit = { lambda10() }

    /**
     * Only this property has a RowScope receiver. It passes that scope on, so it fits only
     * Row-scoped content slots.
     */
    internal val lambda_9: @Composable RowScope.() -> Unit = { lambda11() }

    internal val lambda_10: @Composable () -> Unit = { lambda2() }

    internal val lambda_11: @Composable () -> Unit = { lambda3() }
}
