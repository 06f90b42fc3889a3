/*
 * Loads one diary's content into shared Compose state, or sets it to null without any repository
 * call when the oid is the literal PULL.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.MutableState
import sg.weltevio.next.data.repository.DiaryRepository

internal class MyDiaryContentLoader(
    private val diaryOid: String,
    private val diaryRepository: DiaryRepository,
    private val myDiaryContent: MutableState<String?>
) {
    suspend fun run() {
        if (diaryOid == "PULL") {
            myDiaryContent.value = null
            return
        }
        // A diary the repository does not find also leaves the content null.
        myDiaryContent.value = diaryRepository.getDiaryByOid(diaryOid)?.content
    }
}
