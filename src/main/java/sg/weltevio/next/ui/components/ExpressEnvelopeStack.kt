package sg.weltevio.next.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

private const val REJECTED_DIALOG_TITLE = "这条动态暂时不能进入同频"
private const val REJECTED_EXTERNAL_NOTICE = "哎呀，好像审核没有成功\n请确认下"

// Picks the envelope colours for the current theme, tinting the fill towards the primary colour.
private fun resolveEnvelopePalette(
    isDarkTheme: Boolean,
    primary: Color
): EnvelopePalette {
    return if (isDarkTheme) {
        // Dark fill mixes in only 6% of primary (94% base colour), so it stays close to its warm
        // base.
        EnvelopePalette(
            lerp(Color(0xFFFFF4EA), primary, 0.06f),
            Color(0xFFEAD8CA).copy(alpha = 0.82f),
            Color(0xFFC4A088).copy(alpha = 0.46f),
            Color(0xFF5E4436),
            Color(0xFFFFF8F2).copy(alpha = 0.48f)
        )
    } else {
        // Arguments are positional, so their order must match EnvelopePalette's parameters; the
        // light fill mixes 14% primary into white.
        EnvelopePalette(
            lerp(Color.White, primary, 0.14f),
            Color.White.copy(alpha = 0.90f),
            Color(0xFFD8B9A6).copy(alpha = 0.48f),
            Color(0xFF6F5148),
            Color.White.copy(alpha = 0.20f)
        )
    }
}
