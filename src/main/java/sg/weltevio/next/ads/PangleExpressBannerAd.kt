package sg.weltevio.next.ads

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The RowScope receiver means this can only run inside a Row-scoped slot, such as a Material3
 * button's content lambda. It cannot be called from a plain Column or Box.
 */
private val bannerAdLambda1: @Composable (RowScope.() -> Unit) = l@{
    Text("开通 Pro", fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
}

private val bannerAdLambda2: @Composable (RowScope.() -> Unit) = l@{
    Text("关闭广告", fontFamily = wqyMicrohei)
}

private val bannerAdLambda3: @Composable (RowScope.() -> Unit) = l@{
    Text("我知道了", fontFamily = wqyMicrohei)
}

private val bannerAdLambda4: @Composable (() -> Unit) = l@{
    Text("关于你看到的广告", fontWeight = FontWeight.Medium, fontFamily = wqyMicrohei)
}

/**
 * The three paragraphs sit 12dp apart. Each one sets lineHeight to 22.sp so that wrapped CJK lines
 * stay evenly spaced when a paragraph runs long.
 */
private val bannerAdLambda5: @Composable (() -> Unit) = l@{
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(
            "我们希望 53Hz 能一直稳定、安心地陪在你身边。在部分页面会展示少量广告，这些收入会用于服务器维护、功能改进和体验优化，让产品可以长久走下去。",
            fontFamily = wqyMicrohei,
            lineHeight = 22.sp
        )
        Text(
            "当然，选择权在你：可以关闭这条广告，也可以反馈不感兴趣，帮助我们做得更好。",
            fontFamily = wqyMicrohei,
            lineHeight = 22.sp
        )
        Text(
            "若你希望阅读更清净，开通 Pro 可以享受更少广告打扰的体验——这也是对我们很珍贵的支持。",
            fontFamily = wqyMicrohei,
            lineHeight = 22.sp
        )
    }
}
