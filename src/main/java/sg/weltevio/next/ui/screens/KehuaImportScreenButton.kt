/*
 * Button for when import data already exists, choosing its action from lastPickedUri. With a URI
 * it restarts the engine from that ZIP inside scope; with null it calls keepExistingAndExit first,
 * then opens the ZIP picker through the caller's launcher.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.import_.KehuaImportEngine
import sg.weltevio.next.ui.components.ZipFilePickerActivity
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 已有导入数据时的按钮：若已选过 ZIP，则丢弃已有数据并用该 ZIP 重新开始；
 * 否则保留已有数据、退出当前流程并打开 ZIP 选择界面。
 */
@Composable
internal fun KehuaImportScreenButton(
    scope: CoroutineScope,
    engine: KehuaImportEngine,
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    lastPickedUri: MutableState<Uri?>,
) {
    TextButton(onClick = {
        val currentUri = lastPickedUri.value
        if (currentUri != null) {
            // discardExistingAndRestart is called inside scope.launch.
            scope.launch { engine.discardExistingAndRestart(currentUri) }
        } else {
            engine.keepExistingAndExit()
            launcher.launch(ZipFilePickerActivity.createIntent(context))
        }
    }) {
        Text(
            "删除已有数据，重新导入",
            color = MaterialTheme.colorScheme.error,
            fontFamily = wqyMicrohei,
        )
    }
}
