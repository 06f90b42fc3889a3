/*
 * Builds a button label that asks to set a nickname while it is blank (whitespace counts as blank)
 * and to change it otherwise.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun nicknameLabel(nickname: String): @Composable RowScope.() -> Unit = {
    Text(if (nickname.isBlank()) "设置昵称" else "修改")
}
