package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Every label sets the font family itself rather than inheriting it, so removing it changes the
 * font.
 */
object LikedHistoryScreenSingletons {
internal val likedHistoryTitle: @Composable (() -> Unit) = {
    Text(
                        "点亮历史",
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = wqyMicrohei,
                    )
}

/**
 * With no tint given, Icon falls back to the surrounding content color, unlike the other screen's
 * back icon.
 */
internal val likedHistoryBackIcon: @Composable (() -> Unit) = {
    Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "返回",
                        )
}

/**
 * The RowScope receiver limits this label to Row-based slots such as button content.
 */
internal val likedHistoryCancelLabel: @Composable (RowScope.() -> Unit) = {
    Text(
                            "取消",
                            fontFamily = wqyMicrohei,
                        )
}

internal val deleteRecordDialogTitle: @Composable (() -> Unit) = {
    Text(
                    "删除这条记录？",
                    fontFamily = wqyMicrohei,
                )
}
}
