/*
 * Groups cover templates into seven families, each with a display label.
 */
package sg.weltevio.next.ui.components

enum class XhsCoverFamily(val label: String) {
    HAND("手写便签"), PAPER("纸张"), POSTER("大字海报"), CLEAN("极简"), DARK("深色"), CHAT("对话手机"), STICKER("贴纸角标")
}
