package sg.weltevio.next.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Null contentDescription keeps screen readers from announcing this chevron; onSurfaceVariant
 * tints it quieter than main text.
 */
val accountSecurityRowChevron: @Composable () -> Unit = {
                                            Icon(
                                                Icons.Default.KeyboardArrowRight,
                                                tint = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                                                contentDescription = null
                                            )
                                        }
