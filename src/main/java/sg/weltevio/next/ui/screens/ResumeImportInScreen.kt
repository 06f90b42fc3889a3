/*
 * Suspending wrapper that resumes an interrupted import through the given engine.
 */
package sg.weltevio.next.ui.screens

import sg.weltevio.next.data.import_.KehuaImportEngine

/**
 * 继续之前中断的导入。
 */
internal suspend fun resumeImportInScreen(
    engine: KehuaImportEngine,
) {
    engine.resume()
}
