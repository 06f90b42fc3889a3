/*
 * Holds composable lambdas for explaining the profile's IP location badge: a bold title, a body
 * paragraph and an acknowledge button label, all in wqyMicrohei.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * The RowScope receiver lets this fill a button's content slot.
 */
private val acknowledgeButtonLabel: @Composable (RowScope) -> Unit = {
    Text(text = "知道了", fontFamily = wqyMicrohei)
}

private val locationInfoTitle: @Composable () -> Unit = {
    Text(text = "位置说明", fontFamily = wqyMicrohei, fontWeight = FontWeight.Bold)
}

/**
 * The body says the region is coarse, derived from the most recent visit's IP, and shown for
 * compliance; the 20sp line height spaces the long paragraph.
 */
private val locationInfoText: @Composable () -> Unit = {
    Text(text = "这里显示的是根据用户最近访问时的 IP 地址解析得到的粗略地区，仅用于展示省份、国家或海外等概略位置信息，不代表实时位置或精确地址。根据互联网信息服务相关法规与平台合规要求，我们需要在个人主页展示账号属地信息。", fontFamily = wqyMicrohei, lineHeight = 20.sp)
}
