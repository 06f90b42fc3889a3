/*
 * Builds the second store section: a padded eyebrow labelled "02", then the resource balances read
 * from commerceState, with fixed spacers between and after.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.model.StorefrontContentDto
import sg.weltevio.next.ui.viewmodel.CommerceUiState

internal class StoreBalancesItem(
    private val content: StorefrontContentDto?,
    private val commerceState: State<CommerceUiState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The title comes from the "balances" key of content's sections; a null content, null
        // sections or missing key falls back to the default label.
        val balances = content?.sections?.get("balances") ?: "剩余次数"
        StoreSectionEyebrow(
            "02",
            balances,
            Modifier.padding(horizontal = 20.dp)
        )
        Spacer(Modifier.height(14.dp))
        // Reading commerceState.value here ties recomposition to state changes; before a
        // storefront exists, an empty map is passed instead of null.
        ResourceBalances(
            commerceState.value
                .storefront?.balances
                ?: emptyMap(),
            Modifier.padding(horizontal = 20.dp)
        )
        Spacer(Modifier.height(36.dp))
    }
}
