/*
 * Clears the message input and closes the sticker, more and gift panels, then hands focus and
 * keyboard handling to requestTextKeyboard with the "feedback_supplement" source. The class is
 * itself a no-argument function, so an instance can be passed wherever a () -> Unit callback is
 * expected, and every state it writes belongs to the caller that built it.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import sg.weltevio.next.NextApplication

private class ResetInputAction(
    private val inputText: MutableState<TextFieldValue>,
    private val showStickerPanel: MutableState<Boolean>,
    private val showMorePanel: MutableState<Boolean>,
    private val showGiftPanel: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val voiceMode: MutableState<Boolean>,
    private val inputFocusJob: MutableState<Job?>,
    private val app: NextApplication,
    private val lifecycleOwner: LifecycleOwner,
    private val focusRequester: FocusRequester,
    private val keyboardController: SoftwareKeyboardController?,
    private val listState: LazyListState,
    private val searchWindowActive: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // A fresh TextFieldValue("") also resets the selection to zero and clears any composition,
        // not just the text.
        inputText.value = TextFieldValue("")
        // The panels are shut before the keyboard request, so their state is already false when
        // requestTextKeyboard runs.
        showStickerPanel.value = false
        showMorePanel.value = false
        showGiftPanel.value = false
        requestTextKeyboard(
            scope = scope,
            voiceMode = voiceMode,
            inputFocusJob = inputFocusJob,
            app = app,
            lifecycleOwner = lifecycleOwner,
            focusRequester = focusRequester,
            keyboardController = keyboardController,
            listState = listState,
            searchWindowActive = searchWindowActive,
            source = "feedback_supplement",
            true,
        )
    }
}
