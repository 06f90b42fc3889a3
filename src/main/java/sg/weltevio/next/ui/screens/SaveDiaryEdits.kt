/*
 * Saves an edited diary in up to three chained repository calls. The text and image oids are saved
 * first. If audience or gender filter changed, those are saved next. Collection membership is
 * saved last, and only if the selection differs from the original. Each later call starts only
 * after the earlier one succeeds, so any later failure leaves the text already saved, which its
 * dialog states. Every ending clears isLoading, and onSaveSuccess always gets null; it is skipped
 * only when the text edit itself fails.
 */
package sg.weltevio.next.ui.screens

import android.app.AlertDialog
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

import sg.weltevio.next.data.repository.DiaryRepository
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.domain.model.GenderFilter

internal suspend fun saveDiaryEdits(
    diaryRepository: DiaryRepository,
    targetOid: String,
    context: Context,
    onSaveSuccess: (String?) -> Unit,
    content: TextFieldValue,
    imageUploads: SnapshotStateList<DiaryImageUploadItem>,
    isLoading: MutableState<Boolean>,
    originalEditAudience: DiaryAudience?,
    audience: DiaryAudience,
    originalEditGenderFilter: GenderFilter,
    genderFilter: GenderFilter,
    selectedCollectionOids: Set<String>,
    originalEditCollectionOids: Set<String>,
    collectionPage: DiaryCollectionPage?
) {
    val text = content.text
    // Only items that uploadedImages yields contribute oids, in list order.
    val imageOids = imageUploads.uploadedImages().map { it.oid }
    diaryRepository.editDiary(targetOid, text, imageOids).onSuccess {
        val originalAudience = originalEditAudience
        // A null original audience counts as unchanged, so with original null and the gender
        // filter unchanged, no state call is made.
        val audienceChanged = originalAudience != null && originalAudience != audience
        val genderFilterChanged = originalEditGenderFilter != genderFilter
        // If the state update fails, the collection step below is never attempted.
        if (audienceChanged || genderFilterChanged) {
            diaryRepository.changeDiaryState(targetOid, audience, genderFilter).onSuccess {
                // Set equality ignores order, so reselecting the same collections in another order
                // needs no collection call.
                if (selectedCollectionOids == originalEditCollectionOids) {
                    Toast.makeText(context, "动态已更新，正在重新审核", Toast.LENGTH_SHORT).show()
                    onSaveSuccess(null)
                    isLoading.value = false
                } else {
                    // The title comes from the first loaded collection whose oid is selected. It
                    // is null when no page is loaded or nothing matches, for example when the
                    // selection is empty.
                    val collection = collectionPage?.collections?.firstOrNull {
                        it.oid in selectedCollectionOids
                    }
                    diaryRepository.setDiaryCollections(
                        targetOid,
                        selectedCollectionOids.toList(),
                        collection?.title
                    ).onSuccess {
                        Toast.makeText(context, "动态已更新，正在重新审核", Toast.LENGTH_SHORT).show()
                        onSaveSuccess(null)
                        isLoading.value = false
                    }.onFailure {
                        // The body is already saved, so this still reports success to the caller
                        // after the dialog opens.
                        AlertDialog.Builder(context)
                            .setTitle("正文已保存")
                            .setMessage("合集更新失败：${it.message ?: "请稍后再试"}")
                            .setPositiveButton("确定", null)
                            .show()
                        isLoading.value = false
                        onSaveSuccess(null)
                    }
                }
            }.onFailure {
                // The collection change is dropped here as well, because this failure ends the
                // chain.
                AlertDialog.Builder(context)
                    .setTitle("正文已保存")
                    .setMessage("可见性或人群筛选更新失败：${it.message ?: "请稍后再试"}")
                    .setPositiveButton("确定", null)
                    .show()
                isLoading.value = false
                onSaveSuccess(null)
            }
        } else if (selectedCollectionOids == originalEditCollectionOids) {
            Toast.makeText(context, "动态已更新，正在重新审核", Toast.LENGTH_SHORT).show()
            onSaveSuccess(null)
            isLoading.value = false
        } else {
            // This branch has the same title rule and outcome handling as the branch that follows
            // a state change.
            val collection = collectionPage?.collections?.firstOrNull { it.oid in selectedCollectionOids }
            diaryRepository.setDiaryCollections(
                targetOid,
                selectedCollectionOids.toList(),
                collection?.title
            ).onSuccess {
                Toast.makeText(context, "动态已更新，正在重新审核", Toast.LENGTH_SHORT).show()
                onSaveSuccess(null)
                isLoading.value = false
            }.onFailure {
                AlertDialog.Builder(context)
                    .setTitle("正文已保存")
                    .setMessage("合集更新失败：${it.message ?: "请稍后再试"}")
                    .setPositiveButton("确定", null)
                    .show()
                isLoading.value = false
                onSaveSuccess(null)
            }
        }
    }.onFailure {
        // The text edit failed, so nothing was saved and onSaveSuccess is not called.
        AlertDialog.Builder(context)
            .setTitle("编辑失败")
            .setMessage(it.message ?: "请稍后再试")
            .setPositiveButton("确定", null)
            .show()
        // Only loading is cleared, which leaves the editor open with the user's content.
        isLoading.value = false
    }
}
