/*
 * Saves the chosen default audience for an owner through the diary repository, raising busy during
 * the call and setting message and error from the result.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.runtime.MutableState
import sg.weltevio.next.NextApplication
import sg.weltevio.next.domain.model.DiaryAudience

internal suspend fun saveDefaultAudience(
    app: NextApplication,
    owner: String,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    audienceState: MutableState<DiaryAudience>,
    errorState: MutableState<Boolean>,
) {
    busyState.value = true
    // Clearing the message first keeps an old note from showing during the save.
    messageState.value = null
    app.diaryRepository
        .saveDefaultAudience(audienceState.value, owner)
        .onSuccess {
            messageState.value = "已保存，下次写动态时生效。"
            errorState.value = false
        }
        .onFailure { exception ->
            messageState.value = exception.message ?: "保存失败，请重试"
            errorState.value = true
        }
    busyState.value = false
}
