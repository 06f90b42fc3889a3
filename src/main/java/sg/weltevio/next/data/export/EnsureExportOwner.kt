package sg.weltevio.next.data.export

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

/**
 * Stops the export when [scope] is cancelled, or when the signed-in account or its token is no
 * longer the one the export started with.
 */
internal suspend fun ensureExportOwner(
    scope: CoroutineScope,
    owner: String,
    exporter: DiaryExporter,
    token: String,
) {
    scope.ensureActive()
    checkExportOwner(owner, exporter.users.userOid.first())
    if (exporter.users.authToken.first() != token) {
        throw IllegalStateException("登录状态已变化，导出已停止，请重试。")
    }
}
