/*
 * Renders the drafts screen as a callable object. The caller builds it with lists and ID sets that
 * are already computed, plus MutableState holders, and then invokes it with the scaffold padding.
 * It draws a search field, a filter row and one of three bodies: a read-failure notice, an empty
 * state, or a lazy list split into today and earlier sections. Search text, the selected filter
 * and the draft picked for deletion are written back through the shared MutableState objects. The
 * caller owns that state and must rebuild the lists, because nothing here filters or sorts drafts.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.CloudDiaryDraft
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Holds one snapshot of the screen inputs. Nothing here checks that filteredDrafts, today and
 * earlier agree with each other, or that count matches any of the lists.
 */
class CloudDiaryDraftsPageContent(
    private val searchQuery: MutableState<String>,
    private val localReadFailed: Boolean,
    private val drafts: List<CloudDiaryDraft>,
    private val filteredDrafts: List<CloudDiaryDraft>,
    private val today: List<CloudDiaryDraft>,
    private val recoveryClientIds: Set<String>,
    private val cloudConflictIds: Set<String>,
    private val unresolvedPublicationIds: Set<String>,
    private val currentDraftOid: String,
    private val onContinue: (CloudDiaryDraft) -> Unit,
    private val earlier: List<CloudDiaryDraft>,
    private val count: Int,
    private val filter: MutableState<CloudDraftFilter>,
    private val isPro: Boolean,
    private val draftToDelete: MutableState<CloudDiaryDraft?>,
) {
    /**
     * Because this is an operator invoke, an instance is called like a composable function, for
     * example content(innerPadding), and it recomposes with whatever state this instance captured.
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // innerPadding is applied first and the 20dp horizontal inset is added inside it, so
        // content never sits under the scaffold bars.
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(horizontal = 20.dp),
        ) {
            // 搜索框
            BasicTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth().height(40.dp),
                textStyle =
                    TextStyle(
                        color = Color(0xFF35353C),
                        fontSize = 14.sp,
                        fontFamily = wqyMicrohei,
                        lineHeight = 20.sp,
                    ),
                singleLine = true,
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                decorationBox = { innerTextField ->
                    SearchFieldDecoration(searchQuery, innerTextField)
                },
            )

            // 筛选栏：全部 / 带图片
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp, bottom = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The label shows count exactly as given, for example "全部 12", whichever filter is
                // active. Tapping only sets filter.value, and the list changes only after the
                // caller recomputes filteredDrafts.
                CloudDraftFilterPill("全部 $count", filter.value == CloudDraftFilter.ALL) {
                    filter.value = CloudDraftFilter.ALL
                }
                CloudDraftFilterPill("带图片", filter.value == CloudDraftFilter.WITH_IMAGES) {
                    filter.value = CloudDraftFilter.WITH_IMAGES
                }
                // The weighted spacer takes the leftover width, which pushes the storage-mode
                // label to the right edge of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    text = if (isPro) "PRO 云同步" else "本机保存",
                    color = CloudDraftMuted,
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                )
            }

            // The failure notice appears only when reading failed and no drafts are loaded at all.
            // If reading failed but drafts is non-empty, the normal list or empty state shows
            // instead.
            if (localReadFailed && drafts.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "本机草稿暂时无法读取，原文件已保留。\n请返回后重试。",
                        color = CloudDraftMuted,
                        fontFamily = wqyMicrohei,
                    )
                }
            } else if (filteredDrafts.isEmpty()) {
                // Passes whether any drafts exist before filtering and whether the image filter is
                // on, so the empty state gets both facts.
                CloudDraftEmptyState(
                    hasHistory = drafts.isNotEmpty(),
                    imagesOnly = filter.value == CloudDraftFilter.WITH_IMAGES,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Reached only when filteredDrafts is non-empty. Today and earlier are still read
                // separately, and if both are empty the list draws nothing.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (today.isNotEmpty()) {
                        item { TodayHeader() }
                        // Each key is the draft oid, which lets rows keep their state when the
                        // list changes. Keys must be unique across the whole LazyColumn, so one
                        // oid in both today and earlier would make it throw.
                        items(
                            count = today.size,
                            key = { today[it].oid },
                        ) { index ->
                            CloudDraftItem(
                                draft = today[index],
                                recoveryClientIds = recoveryClientIds,
                                cloudConflictIds = cloudConflictIds,
                                unresolvedPublicationIds = unresolvedPublicationIds,
                                currentDraftOid = currentDraftOid,
                                onContinue = onContinue,
                                draftToDelete = draftToDelete,
                            )
                        }
                    }
                    // The earlier section mirrors today: its header and rows are emitted only when
                    // the list is non-empty, and each row gets the same shared sets, callback and
                    // delete state.
                    if (earlier.isNotEmpty()) {
                        item { EarlierHeader() }
                        items(
                            count = earlier.size,
                            key = { earlier[it].oid },
                        ) { index ->
                            CloudDraftItem(
                                draft = earlier[index],
                                recoveryClientIds = recoveryClientIds,
                                cloudConflictIds = cloudConflictIds,
                                unresolvedPublicationIds = unresolvedPublicationIds,
                                currentDraftOid = currentDraftOid,
                                onContinue = onContinue,
                                draftToDelete = draftToDelete,
                            )
                        }
                    }
                }
            }
        }
    }
}
