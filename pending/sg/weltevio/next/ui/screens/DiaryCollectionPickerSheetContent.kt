/*
 * Renders the body of a sheet for choosing diary collections: a header with a create button, then
 * either a scrolling list of collections or an empty state, then a confirm button. The composable
 * holds no selection state of its own. It reads selectedOids and passes onSelectionChange down to
 * each row, so the caller owns the set and recomposes with the new one. Both create entry points
 * pass page, context and the showCreate and showLimit holders to their handlers.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.ui.components.ProNameBadge
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
private fun ColumnScope.DiaryCollectionPickerSheetContent(
    page: DiaryCollectionPage,
    collections: List<DiaryCollection>,
    selectedOids: Set<String>,
    primary: Color,
    titleColor: Color,
    mutedColor: Color,
    onSelectionChange: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
    showCreate: MutableState<Boolean>,
    showLimit: MutableState<Boolean>,
    onRequirePro: () -> Unit,
    context: Context
) {
    // fillMaxHeight(0.84f) caps the sheet at 84% of the available height, and
    // navigationBarsPadding keeps the bottom button clear of the system navigation bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight(0.84f)
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = "加入合集",
                color = titleColor,
                fontFamily = wqyMicrohei,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(8.dp))
            ProNameBadge(size = 17.dp, onRequirePro = onRequirePro)
            // This weighted spacer takes all leftover width in the row, which pins the add button
            // to the right edge after the title and badge.
            Spacer(modifier = Modifier.weight(1f))
            // The MutableState holders are passed as holders rather than their values, so the
            // handler can write to them; which flag it sets is decided there.
            Surface(
                onClick = { onNewCollectionClick(page, context, showCreate, showLimit) },
                shape = CircleShape,
                color = primary.copy(alpha = 0.10f),
                contentColor = primary
            ) {
                CollectionAddContent(iconTint = primary)
            }
        }
        Spacer(modifier = Modifier.height(7.dp))
        Text(
            text = "把这条动态放进一个主题合集。",
            color = mutedColor,
            fontFamily = wqyMicrohei,
            fontSize = 13.sp
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Both branches use weight(1f), so either the empty state or the list fills the height
        // left between the header and the button, and the button stays at the bottom.
        if (collections.isEmpty()) {
            CollectionPickerEmptyState(
                onCreateClick = { onEmptyCollectionClick(page, context, showCreate, showLimit) },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            )
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentPadding = PaddingValues(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Rows are keyed by oid so each keeps its identity when the list reorders.
                // LazyColumn rejects duplicate keys, so oids must be unique within collections.
                items(collections.size, key = { index -> collections[index].oid }) { index ->
                    DiaryCollectionItem(
                        collection = collections[index],
                        selectedOids = selectedOids,
                        primary = primary,
                        onSelectionChange = onSelectionChange
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The button only calls onDismiss and commits nothing itself; selection changes reach the
        // caller only through the onSelectionChange passed to the rows.
        Button(
            onClick = onDismiss,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(containerColor = primary)
        ) {
            // The label is built from selectedOids, so it updates whenever the caller recomposes
            // with a new set.
            ConfirmLabel(selectedOids)
        }
    }
}
