/*
 * Launches shareDiaryCoroutine in the held scope for each diary passed in, so callers can use it
 * as a plain (Diary) -> Unit callback.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.domain.model.Diary

internal class ShareDiaryHandler(
    private val scope: CoroutineScope,
    private val context: Context
) : ((Diary) -> Unit) {
    override fun invoke(targetDiary: Diary) {
        scope.launch {
            shareDiaryCoroutine(context, targetDiary)
        }
    }
}
