/*
 * Composes the billing section of a lazy list. When billing options exist it shows a plan
 * selector; otherwise it shows a tappable status card whose click runs a load action on the view
 * model. The highlighted plan comes from commerceState, and choosing the monthly plan from the
 * avatar frame entry raises the shared notice flag. Below either branch it shows the selected
 * option's non-blank selection note, and it always ends with a 14 dp spacer.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.model.StorefrontContentDto
import sg.weltevio.next.ui.components.ProBadgeText
import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.CommerceUiState
import sg.weltevio.next.ui.viewmodel.CommerceViewModel

internal class ProScreenBillingItem(
    private val billingOptions: List<BillingPlanOption>,
    private val viewModel: CommerceViewModel,
    private val entrySource: MembershipEntrySource?,
    private val selectedOption: BillingPlanOption?,
    private val commerceState: State<CommerceUiState>,
    private val showAvatarFrameMonthlyNotice: MutableState<Boolean>,
    private val content: StorefrontContentDto?,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // With an empty list there is nothing to select, so the fallback card shows the commerce
        // status instead.
        if (billingOptions.isNotEmpty()) {
            CompactBillingPlanSelector(
                options = billingOptions,
                selectedSku = commerceState.value.selectedSku,
                onSelect = { sku ->
                    val option = billingOptions.firstOrNull { it.sku == sku }
                    viewModel.selectProduct(sku)
                    // Picking the monthly plan from the avatar frame entry shows a notice.
                    if (
                        entrySource == MembershipEntrySource.AVATAR_FRAME &&
                            option?.let { purchasePlanLabel(it) } == "月费"
                    ) {
                        // The match is on the exact label text returned by purchasePlanLabel. Any
                        // other label, such as an annual one, leaves the flag unchanged.
                        showAvatarFrameMonthlyNotice.value = true
                    }
                },
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        } else {
            Surface(
                onClick = remember(viewModel) { ProScreenLoadAction(viewModel) },
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(horizontal = 20.dp),
                shape = RoundedCornerShape(14.dp),
                color = ProSurface,
                border = BorderStroke(0.5.dp, ProCardBorder),
                content = {
                    ProScreenCommerceStatus(
                        content = content,
                        commerceState = commerceState,
                    )
                },
            )
        }
        // A null option, a null note or a blank note all give null. So a whitespace-only note is
        // hidden together with its 8 dp spacer.
        val note = selectedOption?.selectionNote?.takeIf { it.isNotBlank() }
        if (note != null) {
            Spacer(
                modifier = Modifier.height(8.dp),
            )
            ProBadgeText(
                text = note,
                color = ProPageMuted.copy(alpha = 0.78f),
                lineHeight = 15.sp,
                modifier =
                    Modifier.padding(
                        horizontal = 24.dp,
                    ),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = wqyMicrohei,
            )
        }
        Spacer(
            modifier = Modifier.height(14.dp),
        )
    }
}
