package sg.weltevio.next.ui.screens

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience

/**
 * Changes a diary's audience (可见范围) in [scope] and shows a toast with the error
 * message on failure.
 */
internal class AudienceChangeHandler(
    private val scope: CoroutineScope,
    private val diaryRepository: DiaryRepository,
    private val context: Context,
) : (String, DiaryAudience) -> Unit {

    /**
     * Returns at once; the change runs in a coroutine tied to scope's lifetime. Success is silent,
     * and only a failure shows a toast.
     */
    override operator fun invoke(oid: String, newAudience: DiaryAudience) {
        scope.launch {
            diaryRepository.changeDiaryState(oid, newAudience)
                .onFailure { e ->
                    Toast.makeText(context, "修改失败: ${e.message}", Toast.LENGTH_SHORT).show()
                }
        }
    }
}
