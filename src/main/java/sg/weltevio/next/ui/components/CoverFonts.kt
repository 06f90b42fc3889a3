/*
 * Maps each cover style to a typeface; every getter except mono calls coverFont with one font
 * resource and a platform typeface, so the lookup runs on each access, not once at construction.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.graphics.Typeface

import sg.weltevio.next.R

/**
 * 封面字体预设。
 *
 * 字体取自 res/font，每次读取属性时通过 coverFont 加载，并附带系统字体作为备选。
 */
internal class CoverFonts(private val context: Context) {
    /**
     * Fallbacks vary per preset: DEFAULT, SERIF or DEFAULT_BOLD.
     */
    val sans: Typeface get() = context.coverFont(R.font.wqy_microhei, Typeface.DEFAULT)
    val songti: Typeface get() = context.coverFont(R.font.source_han_serif_cn_regular, Typeface.SERIF)
    val kuaile: Typeface get() = context.coverFont(R.font.zcool_kuaile_regular, Typeface.DEFAULT_BOLD)
    val mashan: Typeface get() = context.coverFont(R.font.ma_shan_zheng_regular, Typeface.DEFAULT_BOLD)
    val xiaolai: Typeface get() = context.coverFont(R.font.xiaolai_regular, Typeface.DEFAULT)
    /**
     * Unlike the others, mono is a stored field with no font resource, always the platform
     * monospace face.
     */
    val mono: Typeface = Typeface.MONOSPACE
    val wenkai: Typeface get() = context.coverFont(R.font.lxgw_wenkai_lite_regular, Typeface.SERIF)
    val huangyou: Typeface get() = context.coverFont(R.font.zcool_qingke_huangyou_regular, Typeface.DEFAULT_BOLD)
    val mincho: Typeface get() = context.coverFont(R.font.huiwen_mincho_v1, Typeface.SERIF)
    val oldSong: Typeface get() = context.coverFont(R.font.kinghwa_old_song_v2_002, Typeface.SERIF)
}
