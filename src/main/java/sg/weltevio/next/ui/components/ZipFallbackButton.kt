/*
 * Shows a text button that launches the given document picker with ZIP_MIME_TYPES as the accepted
 * types. The picked Uri, or null if the user cancels, goes to the callback the launcher was
 * registered with.
 */
package sg.weltevio.next.ui.components

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 降级入口：用 launcher 按 ZIP 类型选文件。
 */
@Composable
internal fun ZipFallbackButton(
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    primary: Color
) {
    TextButton(onClick = { launcher.launch(ZIP_MIME_TYPES) }) {
        ZipPickLabel(primary)
    }
}
