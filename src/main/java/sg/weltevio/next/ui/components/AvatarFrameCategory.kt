/*
 * Groups avatar frames into five categories, each carrying a label string.
 */
package sg.weltevio.next.ui.components

enum class AvatarFrameCategory(val label: String) {
    PLAYFUL("萌趣"),
    CHARACTER("角色"),
    TEXTURE("质感"),
    RING("环形"),
    COLLECTION("典藏"),
}
