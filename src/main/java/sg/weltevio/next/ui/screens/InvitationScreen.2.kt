package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import kotlin.random.Random
import sg.weltevio.next.R
import sg.weltevio.next.data.model.InvitationDataResponse
import sg.weltevio.next.xhs.XhsAfterPost
import sg.weltevio.next.xhs.XhsBrandGuard
import sg.weltevio.next.xhs.XhsPost
import sg.weltevio.next.xhs.XhsPostAngle
import sg.weltevio.next.xhs.XhsPostGenerator

val StickerFont = FontFamily(Font(R.font.zcool_kuaile_regular))
val HandFont = FontFamily(Font(R.font.xiaolai_regular))

// 复制前先过一遍品牌词过滤，再提示「xx已复制」。
private fun copy(clipboardManager: ClipboardManager, context: Context, label: String, text: String) {
    // The clipboard gets the scrubbed text, which can differ from what is shown on screen.
    clipboardManager.setText(AnnotatedString(XhsBrandGuard.scrub(text)))
    Toast.makeText(context, "$label\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show()
}

// 复制回复话术；邀请码没加载到时提示用户手动替换占位。
private fun copyReply(
    clipboardManager: ClipboardManager,
    context: Context,
    invitationState: MutableState<InvitationDataResponse?>,
    reply: XhsAfterPost.Reply
) {
    val code = invitationState.value?.code
    // A null or blank code both count as not loaded, so the toast tells the user to replace the
    // placeholder by hand.
    clipboardManager.setText(AnnotatedString(reply.render(code)))
    Toast.makeText(
        context,
        if (!code.isNullOrBlank()) {
            reply.label + "\u5df2\u590d\u5236\uff0c\u5e26\u4e0a\u4e86\u4f60\u7684\u9080\u8bf7\u7801"
        } else {
            "\u5df2\u590d\u5236\u3002\u9080\u8bf7\u7801\u6ca1\u52a0\u8f7d\u5230\uff0c\u53d1\u4e4b\u524d\u628a\u300c\uff08\u4f60\u7684\u9080\u8bf7\u7801\uff09\u300d\u6362\u6210\u4f60\u7684"
        },
        Toast.LENGTH_SHORT
    ).show()
}

// 换角度时按新角度重新生成整篇；同一角度不动。
private fun switchAngle(
    random: Random,
    angleState: MutableState<XhsPostAngle>,
    postState: MutableState<XhsPost>,
    angle: XhsPostAngle
) {
    // Tapping the current angle again keeps the post, so nothing is regenerated.
    if (angle == angleState.value) {
        return
    }
    angleState.value = angle
    postState.value = XhsPostGenerator.generate(angle, random)
}

private fun rerollAll(random: Random, postState: MutableState<XhsPost>) {
    postState.value = XhsPostGenerator.regenerate(postState.value, random)
}

private fun rerollTitle(random: Random, postState: MutableState<XhsPost>) {
    postState.value = XhsPostGenerator.rerollTitle(postState.value, random)
}

// 按主题背景的亮度判断深浅色，而不是读 isSystemInDarkTheme()。
@Composable
fun rememberXhsPalette(): XhsPalette {
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    // Keyed on isDark, so the palette swaps only when the background crosses 0.5 luminance. For
    // example, a background at 0.48 gets DarkPalette and one at 0.52 gets LightPalette.
    return remember(isDark) { if (isDark) DarkPalette else LightPalette }
}

// 一张纸条。
@Composable
fun StickyNote(
    color: Color,
    palette: XhsPalette,
    modifier: Modifier = Modifier,
    rotation: Float = 0f,
    content: @Composable ColumnScope.() -> Unit
) {
    // The 10dp top padding leaves room for the half of the tape that sticks above the note.
    // Without it, the tape would overlap whatever sits above.
    Box(modifier = modifier.fillMaxWidth().padding(top = 10.dp)) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .rotate(rotation)
                .shadow(3.dp, RoundedCornerShape(6.dp), clip = false),
            color = color,
            shape = RoundedCornerShape(6.dp)
        ) {
            Column(modifier = Modifier.padding(horizontal = 18.dp, vertical = 18.dp), content = content)
        }
        // 顶部居中斜贴的一截胶带，用 palette.tape 的颜色。
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-10).dp)
                .rotate(-6f)
                .size(width = 72.dp, height = 20.dp)
                .background(palette.tape, RoundedCornerShape(2.dp))
        )
    }
}
