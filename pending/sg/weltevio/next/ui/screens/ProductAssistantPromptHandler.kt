/*
 * Turns the prompt-placing routine into a plain (String) -> Unit callback, so a caller that holds
 * only the prompt text can trigger it with all the screen state already bound.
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

/**
 * The state holders are captured as objects rather than as their current values, so each call of
 * the returned lambda hands placeProductAssistantPrompt whatever they hold at that moment.
 */
private fun productAssistantPromptHandler(
    inputText: MutableState<TextFieldValue>,
    scope: CoroutineScope,
    voiceMode: MutableState<Boolean>,
    inputFocusJob: MutableState<Job?>,
    app: NextApplication,
    lifecycleOwner: LifecycleOwner,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
    listState: LazyListState,
    searchWindowActive: MutableState<Boolean>,
): (String) -> Unit {
    // Every string is forwarded unchanged as text; blank or empty input is not filtered here.
    return { text ->
        placeProductAssistantPrompt(
            inputText = inputText,
            scope = scope,
            voiceMode = voiceMode,
            inputFocusJob = inputFocusJob,
            app = app,
            lifecycleOwner = lifecycleOwner,
            focusRequester = focusRequester,
            keyboardController = keyboardController,
            listState = listState,
            searchWindowActive = searchWindowActive,
            text = text
        )
    }
}
