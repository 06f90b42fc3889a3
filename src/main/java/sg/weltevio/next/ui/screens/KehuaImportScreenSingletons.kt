package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Each lambda is built once and shared by every composition. None captures outside state, so text
 * or colors that depend on a screen's data cannot be added here.
 */
object KehuaImportScreenSingletons {
/**
 * Takes a RowScope receiver, so it fits only Row-based slots. The error color marks discarding the
 * old task as the destructive choice.
 */
internal val discardAndReselectLabel: @Composable (RowScope.() -> Unit) = {
    Text("放弃旧任务并重选", color = MaterialTheme.colorScheme.error,
                fontFamily = wqyMicrohei,
                )
}

internal val continueOldTaskLabel: @Composable (RowScope.() -> Unit) = {
    Text("继续旧任务",
                fontFamily = wqyMicrohei,
                )
}

internal val unfinishedImportTitle: @Composable (() -> Unit) = {
    Text(
            "已有未完成的导入",
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            )
}

/**
 * contentDescription is what screen readers announce for this back icon, so it must stay.
 */
internal val kehuaImportBackIcon: @Composable (() -> Unit) = {
    Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                tint = MaterialTheme.colorScheme.onBackground,
            )
}

/**
 * The fill colors are read inside the lambda, so a theme change still applies to the shared
 * instance.
 */
internal val viewFailuresLabel: @Composable (RowScope.() -> Unit) = {
    Text("查看失败列表", color = appThemeFill().fill, fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei,
                )
}

internal val reselectOriginalZipLabel: @Composable (RowScope.() -> Unit) = {
    Text("重新选择原 ZIP", color = appThemeFill().onFill, fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei,
                )
}
}
