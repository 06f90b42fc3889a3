/*
 * Draws the top bar of the diary collections screen in one of three modes, chosen from
 * showingDetail and isOwner. The back button either hands the detail states to closeDetail or
 * calls onBack to leave the screen. Owners on the list see a title, a membership badge that opens
 * ProActivity, and an info button that raises showProInfo. Other users on the list get only the
 * back arrow. In detail mode, a manageable collection adds buttons that set the shared
 * MutableStates driving the add-diaries sheet and the editor.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.ui.components.ProNameBadge
import sg.weltevio.next.ui.theme.wqyMicrohei

class DiaryCollectionsHeaderContent(
    private val showingDetail: Boolean,
    private val isOwner: Boolean,
    private val onBack: () -> Unit,
    private val context: Context,
    private val haptic: HapticFeedback,
    private val showProInfo: MutableState<Boolean>,
    private val currentDetail: DiaryCollection?,
    private val detailRequestOid: MutableState<String?>,
    private val detailLoading: MutableState<Boolean>,
    private val detailLoadError: MutableState<String?>,
    private val detail: MutableState<DiaryCollection?>,
    private val showAddDiaries: MutableState<Boolean>,
    private val editing: MutableState<DiaryCollection?>,
    private val showEditor: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // statusBarsPadding is applied before height, so the 56 or 64 dp is measured below the
        // status bar inset rather than including it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                // Only the plain list of someone else's collections uses the lower bar
                .height(if (!showingDetail && !isOwner) 56.dp else 64.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The handler is rebuilt when showingDetail changes, so a tap in detail mode works on
            // the detail instead of leaving the screen.
            IconButton(
                onClick = remember(showingDetail, onBack) {
                    {
                        if (showingDetail) {
                            // In detail mode, back is handled inside this screen: closeDetail
                            // receives the request id, loading, error and detail states, and
                            // onBack is not called.
                            closeDetail(detailRequestOid, detailLoading, detailLoadError, detail)
                        } else {
                            onBack()
                        }
                    }
                }
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            if (!showingDetail && isOwner) {
                Text(
                    "动态合集",
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
                Spacer(Modifier.width(8.dp))
                ProNameBadge(
                    size = 17.dp,
                    onClick = remember(context) {
                        {
                            // The badge opens the membership screen and tags the visit with
                            // PROFILE_COLLECTIONS as its entry source.
                            ProActivity.open(context, MembershipEntrySource.PROFILE_COLLECTIONS)
                        }
                    }
                )
                Spacer(Modifier.width(2.dp))
                IconButton(
                    onClick = remember(haptic, showProInfo) {
                        {
                            // The tap gives a long-press haptic and then raises the shared
                            // showProInfo flag, which is the only state this button changes.
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            showProInfo.value = true
                        }
                    },
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(Icons.Outlined.Info, contentDescription = null)
                }
                Spacer(Modifier.weight(1f))
            } else if (!showingDetail) {
                Spacer(Modifier.weight(1f))
            } else {
                // Here the weighted spacer comes first, so the add and edit buttons are pushed to
                // the right end of the bar.
                Spacer(Modifier.weight(1f))
                // Both buttons appear only when a detail was passed in and its canManage is true;
                // otherwise the detail bar shows just the back arrow.
                if (currentDetail != null && currentDetail.canManage) {
                    IconButton(
                        onClick = remember {
                            {
                                // This handler only raises showAddDiaries; the diaries are picked
                                // wherever that flag is read.
                                showAddDiaries.value = true
                            }
                        }
                    ) {
                        Icon(Icons.Filled.Add, contentDescription = null)
                    }
                    IconButton(
                        onClick = remember(currentDetail) {
                            {
                                // Uses the fetched detail state when it is set, otherwise the
                                // currentDetail this bar was built with. For example, while detail
                                // is still null during loading, currentDetail is edited.
                                editing.value = detail.value ?: currentDetail
                                showEditor.value = true
                            }
                        }
                    ) {
                        Icon(Icons.Filled.Edit, contentDescription = null)
                    }
                }
            }
        }
    }
}
