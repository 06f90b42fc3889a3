/*
 * Renders a visitor's collections as a two-column lazy grid: a full-width header row, one card per
 * collection, and a full-width hint when the list is empty. The caller owns the scroll state, the
 * list, the diary total and the page. This composable only reads them and passes a tapped card's
 * collection to onOpen. It keeps no state of its own, so each recomposition rebuilds the items
 * from the parameters.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
private fun VisitorCollectionList(
    state: LazyGridState,
    collections: List<DiaryCollection>,
    totalDiaries: Int,
    page: DiaryCollectionPage?,
    onOpen: (DiaryCollection) -> Unit
) {
    LazyVerticalGrid(
        state = state,
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(top = 20.dp, start = 20.dp, end = 20.dp, bottom = 94.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalArrangement = Arrangement.spacedBy(22.dp),
        modifier = Modifier.fillMaxSize()
    ) {
        // GridCells.Fixed(2) makes maxLineSpan 2, so the header takes a whole row instead of
        // sitting beside the first card; the weighted title fills the row and pushes the counts to
        // its end.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Row(
                verticalAlignment = Alignment.Bottom,
                modifier = Modifier.fillMaxWidth().padding(start = 2.dp, end = 2.dp, bottom = 14.dp)
            ) {
                Text(
                    "TA 的合集",
                    fontSize = 31.sp,
                    lineHeight = 38.sp,
                    fontFamily = wqyMicrohei,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f)
                )

                // Counts appear only once a page exists; with three collections and totalDiaries
                // of 40 the line reads "3 个 · 40 条". totalDiaries comes from the caller and is not
                // checked against the list.
                if (page != null) {
                    Text(
                        "${collections.size} 个 · $totalDiaries 条",
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
                        modifier = Modifier.padding(bottom = 5.dp)
                    )
                }
            }
        }

        // Cards are keyed by oid so the grid keeps each card's state when the list is reordered;
        // Compose lazy layouts reject duplicate keys, so oids must be unique within collections.
        itemsIndexed(collections, key = { _, item -> item.oid }) { _, item ->
            VisitorCollectionCard(
                item = item,
                onClick = { onOpen(item) },
                modifier = Modifier.padding(vertical = 6.dp)
            )
        }

        // The header is always emitted, so an empty list shows the title followed by this
        // full-width hint rather than a blank grid.
        if (collections.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                EmptyCollectionsHint(modifier = Modifier.fillMaxWidth().padding(top = 18.dp))
            }
        }
    }
}
