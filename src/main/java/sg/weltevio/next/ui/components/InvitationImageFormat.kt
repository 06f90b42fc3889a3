/*
 * Each share-image format pairs a display label with its design height.
 */
package sg.weltevio.next.ui.components

enum class InvitationImageFormat(val label: String, val designHeight: Float) {
    CARD(label = "3:4 卡片", designHeight = 520f),
    FULL(label = "整屏海报", designHeight = 780f)
}
