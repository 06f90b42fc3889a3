/*
 * Each property is a composable lambda created once, when the object is initialised, that forwards
 * to one composable declared in this package. AccountSecurityScreen.kt passes several of these
 * straight into Material3 slots such as titles, navigation icons, text field labels and button
 * content.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * ComposableSingletons 避免每次 recomposition 都创建新的 Lambda 对象
 */
public object AccountSecurityScreenSingletons {
    internal val accountSecurityScreenTitle: @Composable () -> Unit = { accountSecurityTitle() }

    internal val changePhoneBackIcon: @Composable () -> Unit = { accountSecurityChangePhoneBackIcon() }

    internal val changePhoneTitle: @Composable () -> Unit = { accountSecurityChangePhoneTitle() }

    /**
     * changePhoneRowArrow and deleteAccountRowArrow draw the same right-arrow icon, with the same
     * onSurfaceVariant tint and null description, through two separate wrappers.
     */
    internal val changePhoneRowArrow: @Composable () -> Unit = { accountSecurityRowChevron() }

    internal val deleteAccountRowLabel: @Composable () -> Unit = { DeleteAccountLabel() }

    internal val deleteAccountRowArrow: @Composable () -> Unit = { AccountSecurityRowArrow() }

    internal val deleteAccountTitle: @Composable () -> Unit = { DeleteAccountBoldLabel() }

    internal val deleteAccountBackIcon: @Composable () -> Unit = { accountSecurityDeleteAccountBackIcon() }

    /**
     * Only this property has a RowScope receiver. It passes that scope on, so it fits only
     * Row-scoped content slots.
     */
    internal val nextStepLabel: @Composable RowScope.() -> Unit = { accountSecurityNextStepLabel() }

    internal val phoneInputLabel: @Composable () -> Unit = { accountSecurityPhoneLabel() }

    internal val passwordInputLabel: @Composable () -> Unit = { accountSecurityPasswordLabel() }
}
