/*
 * Holds the fixed titles, labels and message for the stack's rejected, processing and
 * delete-confirmation states as composable lambda values in one object, so each use passes the
 * same instance. Most are written inline. The rest take their value from a property of a separate
 * small object when this object is initialised.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Shared composable lambdas used by ExpressEnvelopeStack.
 */
internal object ExpressEnvelopeStackSingletons {

    /**
     * Same lambda instance as ExpressEnvelopeStackRejectedDeleteLabel.rejectedDeleteLabelBody, so
     * it draws the red delete text defined there.
     */
    internal val rejectedDeleteLabel: @Composable RowScope.() -> Unit = ExpressEnvelopeStackRejectedDeleteLabel.rejectedDeleteLabelBody

    @Suppress("ktlint:standard:compose-composable-naming")
    internal val reEditLabel: @Composable RowScope.() -> Unit = { Text(text = "重新编辑", fontFamily = wqyMicrohei) }

    @Suppress("ktlint:standard:compose-composable-naming")
    internal val rejectedTitle: @Composable () -> Unit = { Text(text = "这条动态暂时不能进入同频", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei) }

    @Suppress("ktlint:standard:compose-composable-naming")
    internal val appealLabel: @Composable RowScope.() -> Unit = { Text(text = "申诉 / 联系我们", fontFamily = wqyMicrohei) }

    @Suppress("ktlint:standard:compose-composable-naming")
    internal val gotItLabel: @Composable RowScope.() -> Unit = { Text(text = "知道了", fontFamily = wqyMicrohei) }

    /**
     * Repeats the text and red colour of rejectedDeleteLabel inline instead of sharing that
     * lambda, so a change to one does not reach the other.
     */
    @Suppress("ktlint:standard:compose-composable-naming")
    internal val processingDeleteLabel: @Composable RowScope.() -> Unit = { Text(text = "删除", color = Color(0xFFE35D6A), fontFamily = wqyMicrohei) }

    @Suppress("ktlint:standard:compose-composable-naming")
    internal val processingCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "取消", fontFamily = wqyMicrohei) }

    @Suppress("ktlint:standard:compose-composable-naming")
    internal val processingTitle: @Composable () -> Unit = ExpressEnvelopeStackProcessingTitle.processingTitleBody

    /**
     * Read once from ExpressEnvelopeStackDeleteCancelLabel when this object initialises, so it
     * always holds that object's lambda instance.
     */
    @Suppress("ktlint:standard:compose-composable-naming")
    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = ExpressEnvelopeStackDeleteCancelLabel.deleteCancelLabelBody

    @Suppress("ktlint:standard:compose-composable-naming")
    internal val deleteConfirmTitle: @Composable () -> Unit = ExpressEnvelopeStackDeleteConfirmTitle.deleteConfirmTitleBody

    /**
     * Dims the body to 72% of onSurface alpha, and gives it a 20 sp line height so the wrapped
     * sentence keeps even spacing.
     */
    @Suppress("ktlint:standard:compose-composable-naming")
    internal val deleteConfirmMessage: @Composable () -> Unit = { Text(text = "删除后这条动态将不会再出现在首页，也不能继续重新编辑。", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f), fontFamily = wqyMicrohei, lineHeight = 20.sp) }
}
