/*
 * Turns any tap inside the modified region into a reset of four shared panel flags, followed by
 * clearing focus and dismissing the keyboard.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController

/** 点击时，取消为键盘保留的空间并收起所有面板，清除焦点并隐藏键盘。*/
suspend fun PointerInputScope.clearPanelsOnTap(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    holdStickerSpaceForKeyboard: MutableState<Boolean>,
    showStickerPanel: MutableState<Boolean>,
    showMorePanel: MutableState<Boolean>,
    showGiftPanel: MutableState<Boolean>,
) {
    // detectTapGestures keeps suspending for as long as the pointer input is active, and a null
    // keyboardController skips only the hide step.
    detectTapGestures(onTap = {
        holdStickerSpaceForKeyboard.value = false
        showStickerPanel.value = false
        showMorePanel.value = false
        showGiftPanel.value = false
        focusManager.clearFocus()
        keyboardController?.hide()
    })
}
