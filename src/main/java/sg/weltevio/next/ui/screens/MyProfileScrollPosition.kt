/*
 * Position MyProfileScrollMemory stores; defaults are index 0, offset 0, no diary.
 */
package sg.weltevio.next.ui.screens

internal data class MyProfileScrollPosition(
    val index: Int = 0,
    val offset: Int = 0,
    val diaryOid: String? = null
)
