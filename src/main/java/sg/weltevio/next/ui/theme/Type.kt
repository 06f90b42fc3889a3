/*
 * Maps each AppFontOption to a Compose FontFamily, and builds a Material 3 Typography from it.
 * appTypography reads the option's current value on each call and swaps that family into every
 * default Material style.
 */
package sg.weltevio.next.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import sg.weltevio.next.R
import sg.weltevio.next.data.local.AppFontOption
import sg.weltevio.next.data.local.ThemeStore

/** The app's built-in font (文泉驿微米黑). */
val wqyMicrohei = FontFamily(Font(R.font.wqy_microhei))

/** The font family behind each [AppFontOption]; SYSTEM_DEFAULT is the platform font. */
fun fontFamilyFor(option: AppFontOption): FontFamily = when (option) {
    // BUILT_IN reuses the one shared wqyMicrohei instance, while each bundled option below builds
    // a new FontFamily on every call.
    AppFontOption.BUILT_IN -> wqyMicrohei
    // No bundled font file is involved here; the platform's default family is used.
    AppFontOption.SYSTEM_DEFAULT -> FontFamily.Default
    AppFontOption.SOURCE_HAN_SERIF -> FontFamily(Font(R.font.source_han_serif_cn_regular))
    AppFontOption.HUIWEN_MINCHO -> FontFamily(Font(R.font.huiwen_mincho_v1))
    AppFontOption.KINGHWA_OLD_SONG -> FontFamily(Font(R.font.kinghwa_old_song_v2_002))
    AppFontOption.LXGW_WENKAI -> FontFamily(Font(R.font.lxgw_wenkai_lite_regular))
    AppFontOption.XIAOLAI -> FontFamily(Font(R.font.xiaolai_regular))
    AppFontOption.MA_SHAN_ZHENG -> FontFamily(Font(R.font.ma_shan_zheng_regular))
    AppFontOption.ZCOOL_KUAILE -> FontFamily(Font(R.font.zcool_kuaile_regular))
    AppFontOption.ZCOOL_QINGKE_HUANGYOU -> FontFamily(Font(R.font.zcool_qingke_huangyou_regular))
}

/** Material's type scale in the font chosen in [ThemeStore.appFontOption]. */
@Composable
fun appTypography(): Typography {
    // The option is read once per call, so all fifteen styles below get the same family.
    val family = fontFamilyFor(ThemeStore.appFontOption.value)
    // base holds Material's default type scale, so sizes, weights and line heights stay Material's
    // and only the family changes.
    val base = Typography()
    // A local extension: copy keeps every other TextStyle property and replaces only fontFamily.
    fun TextStyle.inApp() = copy(fontFamily = family)
    // Every style is passed explicitly, so none of them keeps the default family.
    return Typography(
        displayLarge = base.displayLarge.inApp(),
        displayMedium = base.displayMedium.inApp(),
        displaySmall = base.displaySmall.inApp(),
        headlineLarge = base.headlineLarge.inApp(),
        headlineMedium = base.headlineMedium.inApp(),
        headlineSmall = base.headlineSmall.inApp(),
        titleLarge = base.titleLarge.inApp(),
        titleMedium = base.titleMedium.inApp(),
        titleSmall = base.titleSmall.inApp(),
        bodyLarge = base.bodyLarge.inApp(),
        bodyMedium = base.bodyMedium.inApp(),
        bodySmall = base.bodySmall.inApp(),
        labelLarge = base.labelLarge.inApp(),
        labelMedium = base.labelMedium.inApp(),
        labelSmall = base.labelSmall.inApp(),
    )
}
