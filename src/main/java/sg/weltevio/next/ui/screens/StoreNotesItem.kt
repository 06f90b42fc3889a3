/*
 * Builds the third store section: a padded eyebrow labelled "03" over the purchase notes from
 * content, with fixed spacers around them.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.model.StorefrontContentDto

internal class StoreNotesItem(
    private val content: StorefrontContentDto?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Falls back to the default label when content, its sections or the "notes" key is null.
        val notes = content?.sections?.get("notes") ?: "购买说明"
        StoreSectionEyebrow(
            "03",
            notes,
            Modifier.padding(horizontal = 20.dp)
        )
        Spacer(Modifier.height(18.dp))
        // A null content or purchaseNotes yields an empty list.
        PurchaseNotes(
            content?.purchaseNotes
                ?: emptyList(),
            Modifier.padding(horizontal = 20.dp)
        )
        Spacer(Modifier.height(28.dp))
    }
}
