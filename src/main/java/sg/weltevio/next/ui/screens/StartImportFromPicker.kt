/*
 * Suspending wrapper that starts an engine import from the picker's chosen ZIP URI.
 */
package sg.weltevio.next.ui.screens

import android.net.Uri
import sg.weltevio.next.data.import_.KehuaImportEngine

/**
 * 用选择器选中的 ZIP 开始导入。
 */
internal suspend fun startImportFromPicker(
    engine: KehuaImportEngine,
    uri: Uri,
) {
    engine.startImport(uri)
}
