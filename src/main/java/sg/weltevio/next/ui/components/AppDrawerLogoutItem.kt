/*
 * Shows the logout row and runs logout on the caller's coroutine scope. The caller-owned
 * loggingOut flag serves as a re-entry guard and also swaps the label and disables the row while
 * logout runs. On success the drawer closes, and on an ordinary failure a toast asks the user to
 * retry.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.icons.LucidIcon

/** 登出行：error 着色，退出中禁用并显示“正在退出…” */
@Composable
internal fun ColumnScope.AppDrawerLogoutItem(
    scope: CoroutineScope,
    repository: AuthRepository,
    onClose: () -> Unit,
    context: Context,
    loggingOut: MutableState<Boolean>,
) {
    val out = loggingOut
    val ourScope = scope
    val repo = repository
    val closeDrawer = onClose
    val toastContext = context
    SettingsClickItem(
        title = if (out.value) "正在退出…" else "登出",
        icon = LucidIcon.Logout,
        textColor = MaterialTheme.colorScheme.error,
        enabled = !out.value,
        onClick = {
            if (out.value) return@SettingsClickItem
            out.value = true
            ourScope.launch(start = CoroutineStart.UNDISPATCHED) {
                // UNDISPATCHED runs this body on the clicking thread until its first suspension,
                // without waiting for a dispatch.
                try {
                    repo.logout()
                    // If the scope was cancelled while logout ran, this throws instead of closing
                    // the drawer.
                    ensureActive()
                    closeDrawer()
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation is not reported through the failure toast.
                    throw e
                } catch (_: Exception) {
                    Toast.makeText(toastContext, "退出未完成，请重试", Toast.LENGTH_SHORT).show()
                } finally {
                    // Cleared on every outcome, including cancellation, so the row becomes
                    // tappable again.
                    out.value = false
                }
            }
        },
    )
}
