/*
 * Suspending wrapper that asks the engine to re-upload the failed item with this clientId.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.import_.KehuaImportEngine

/**
 * 重新上传单个失败条目。
 */
internal suspend fun retryFailedItemInScreen(
    engine: KehuaImportEngine,
    clientId: String,
) {
    engine.retryFailedItem(clientId)
}
