/*
 * Renders the header row of the collections grid, with an optional reorder button above the shelf
 * title. The page and reorder callback are captured in a data class, and Compose calls invoke with
 * the grid item scope.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.DiaryCollectionPage
import sg.weltevio.next.ui.theme.wqyMicrohei

internal data class CollectionListHeader(
    private val page: DiaryCollectionPage,
    private val onReorder: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Column {
            // Reordering only makes sense with two or more collections, so the button is hidden
            // for zero or one.
            if (page.collections.size > 1) {
                TextButton(onClick = onReorder, content = collectionsLambda11())
            }
            Text(
                text = "我的架子",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 0.dp, end = 0.dp, bottom = 4.dp),
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei
            )
        }
    }
}
