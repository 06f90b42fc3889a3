/*
 * Adds one lazy-list row per collection, marking a row selected when its oid is in selectedOids
 * and passing taps to onSelectionChange.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import sg.weltevio.next.domain.model.DiaryCollection

// One selectable row per collection in the picker list.
internal fun LazyListScope.collectionItemContent(
  items: List<DiaryCollection>,
  selectedOids: Set<String>,
  primary: Color,
  onSelectionChange: (DiaryCollection) -> Unit,
) {
  items(items) { collection ->
    val selected = collection.oid in selectedOids
    // The click lambda is kept across recompositions and rebuilt only when the callback, selection
    // state or collection changes.
    val onClick =
      remember(onSelectionChange, selected, collection) {
        { onSelectionChange(collection) }
      }

    CollectionChoiceRow(collection = collection, selected = selected, primary = primary, onClick = onClick)
  }
}
