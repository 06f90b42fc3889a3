package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * RowScope receiver fits a row-content slot; onPrimary suits a primary-coloured container behind
 * it.
 */
val accountSecurityNextStepLabel: @Composable RowScope.() -> Unit = {
                        Text("下一步", color = androidx.compose.material3.MaterialTheme.colorScheme.onPrimary, fontFamily = wqyMicrohei)
                    }
