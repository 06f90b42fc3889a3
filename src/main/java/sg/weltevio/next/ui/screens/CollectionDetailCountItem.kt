/*
 * Renders the header entry of a collection detail list: the collection title, its description when
 * it has visible text, and a count line whose wording depends on whether the viewer can manage the
 * collection. The class stores the collection and the flag at construction and reads them each
 * time Content composes. Content is an extension on LazyItemScope, so it can only be called from
 * inside a lazy list item.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.domain.model.DiaryCollection
import sg.weltevio.next.ui.theme.wqyMicrohei

class CollectionDetailCountItem(
    private val collection: DiaryCollection,
    private val canManage: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 2.dp),
            ) {
                Text(
                    text = collection.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontFamily = wqyMicrohei,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 30.sp,
                )
                // isNotBlank skips the description Text for empty or whitespace-only descriptions,
                // so no stray 4dp gap is left under the title.
                if (collection.description.isNotBlank()) {
                    Text(
                        text = collection.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = wqyMicrohei,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // Managers see the count, a fixed label, and a visibility label chosen from
                // visibleToVisitors, joined by a middle dot. Other viewers see only the count and
                // a shorter suffix, so a diaryCount of 3 gives "3 " followed by that suffix.
                val countText = if (canManage) {
                    val visibility = if (collection.visibleToVisitors) {
                        "\u8bbf\u5ba2\u53ef\u89c1"
                    } else {
                        "\u4ec5\u81ea\u5df1\u53ef\u89c1"
                    }
                    "${collection.diaryCount} \u6761\u52a8\u6001 \u00b7 $visibility"
                } else {
                    "${collection.diaryCount} \u6761"
                }
                Text(
                    text = countText,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 2.dp),
                    fontSize = 13.sp,
                    fontFamily = wqyMicrohei,
                )
            }
    }
}
