/*
 * Renders the membership purchase screen body inside a scaffold's padding. A scrolling column of
 * hero, billing and auxiliary items sits under a floating purchase bar, with a stack of dialogs
 * each gated by a caller-owned MutableState flag. Because the flags are shared, a child item can
 * raise a flag (order history, benefits comparison, avatar-frame notice) and this code lowers it
 * on dismiss, and both sides see the same value across recompositions. Purchasing takes two steps:
 * the bar only raises the confirm flag, and the confirm dialog calls purchaseSelected on the view
 * model. A non-null completedOrder keeps a result dialog open until it is cleared.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.data.model.ProOrdersDataResponse
import sg.weltevio.next.data.model.StorefrontContentDto
import sg.weltevio.next.data.model.StorefrontFeatureIntroDto
import sg.weltevio.next.ui.components.PurchaseConfirmDialog
import sg.weltevio.next.ui.components.PurchaseConfirmKind
import sg.weltevio.next.ui.viewmodel.CommerceUiState
import sg.weltevio.next.ui.viewmodel.CommerceViewModel

/**
 * Holds one composition's inputs; the plain values are fixed per instance, while commerceState and
 * the MutableState flags are read when invoke runs, so changes to them recompose the content.
 */
internal class ProScreenPaddingContent(
    private val selectedOption: BillingPlanOption?,
    private val isPro: Boolean,
    private val expiryTime: Long?,
    private val content: StorefrontContentDto?,
    private val context: Context,
    private val featureIntro: StorefrontFeatureIntroDto?,
    private val billingOptions: List<BillingPlanOption>,
    private val commerceState: State<CommerceUiState>,
    private val viewModel: CommerceViewModel,
    private val entrySource: MembershipEntrySource?,
    private val openFreePro: () -> Unit,
    private val proData: ProOrdersDataResponse?,
    private val showFreeProExitOffer: MutableState<Boolean>,
    private val onNavigateBack: () -> Unit,
    private val showBenefitsComparison: MutableState<Boolean>,
    private val showAvatarFrameMonthlyNotice: MutableState<Boolean>,
    private val showOrderHistory: MutableState<Boolean>,
    private val isPaymentBusy: Boolean,
    private val showPurchaseConfirm: MutableState<Boolean>,
    private val completedOrder: MutableState<PaymentOrderDto?>
) {
    /**
     * Only the top inset is applied to the Box; the bottom is handled by the list's content
     * padding, so rows can scroll under the floating bar.
     */
    @Composable
    fun invoke(padding: PaddingValues) {
        // A single local copy feeds the list's bottom padding, the purchase bar and the confirm
        // dialog, so all three agree on whether a plan is selected.
        val option = selectedOption
        Box(
            Modifier
                .fillMaxSize()
                .padding(top = padding.calculateTopPadding()),
        ) {
            // The plan list and purchase bar are hidden while the benefits comparison is shown.
            if (!showBenefitsComparison.value) {
                // With a plan selected, the bottom padding reserves ProFloatingBarHeight so the
                // last item can scroll clear of the bar; with none, only 32.dp is kept.
                LazyColumn(
                    Modifier
                        .fillMaxSize()
                        .background(Color.Transparent),
                    contentPadding = PaddingValues(
                        bottom = if (option != null) ProFloatingBarHeight else 32.dp,
                    ),
                ) {
                    item {
                        ProScreenHeroItem(isPro, expiryTime, content, context, featureIntro, showBenefitsComparison)
                    }
                    item {
                        // The item object is built with its inputs and then invoked with the
                        // current item scope.
                        ProScreenBillingItem(billingOptions, viewModel, entrySource, option, commerceState, showAvatarFrameMonthlyNotice, content)(this)
                    }
                    item {
                        ProScreenAuxiliaryItem(openFreePro, context, showOrderHistory, showBenefitsComparison)(this)
                    }
                }
                // Drawn after the list inside the same Box, so it stacks above it at the bottom.
                // The button is disabled while isPaymentBusy, and a click only opens the
                // confirmation.
                option?.let { sel ->
                    ProPurchaseBar(
                        selected = sel,
                        ctaTemplate = content?.ctaTemplate,
                        buttonEnabled = !isPaymentBusy,
                        isPurchasing = commerceState.value.isPurchasing,
                        isSyncing = commerceState.value.isSyncing,
                        onClick = { showPurchaseConfirm.value = true },
                        modifier = Modifier.align(Alignment.BottomCenter),
                    )
                }
            }

            // A null proData or null orders list yields an empty list, and missing storefront text
            // falls back to a built-in string.
            if (showOrderHistory.value) {
                ProOrderHistoryDialog(
                    orders = proData?.orders.orEmpty(),
                    emptyText = content?.emptyOrders ?: "暂无会员购买记录",
                    orderTypeLabels = content?.orderTypeLabels.orEmpty(),
                    onCopyOid = { oid -> copyStoreOrderOid(context, oid) },
                    onDismiss = { showOrderHistory.value = false },
                )
            }

            // Leaving clears the flag before navigating back, so the sheet is not still raised if
            // this content is composed again.
            if (showFreeProExitOffer.value) {
                FreeProExitOfferSheet(
                    onOpenFreePro = openFreePro,
                    onLeave = {
                        showFreeProExitOffer.value = false
                        onNavigateBack()
                    },
                )
            }
            if (showBenefitsComparison.value) {
                ProBenefitsComparisonDialog(
                    onDismiss = { showBenefitsComparison.value = false },
                )
            }
            // Confirming lowers the flag before starting the purchase, so the dialog closes as
            // soon as purchaseSelected is called.
            if (showPurchaseConfirm.value) {
                val sel = option
                if (sel != null) {
                    PurchaseConfirmDialog(
                        kind = PurchaseConfirmKind.PRO,
                        productTitle = sel.title,
                        priceLabel = sel.ctaPrice,
                        onConfirm = {
                            showPurchaseConfirm.value = false
                            viewModel.purchaseSelected()
                        },
                        onDismiss = { showPurchaseConfirm.value = false },
                        containerColor = Color.White,
                        titleColor = ProPageWhite,
                        bodyColor = ProPageMuted,
                        accentColor = ProAccent,
                        mutedColor = ProPageMuted,
                    )
                } else {
                    // If the flag is raised while no plan is selected, it is reset during
                    // composition, which triggers one more recomposition with nothing shown.
                    showPurchaseConfirm.value = false
                }
            }
            if (showAvatarFrameMonthlyNotice.value) {
                // The annual plan is found by matching each option's label against a fixed label
                // text; if nothing matches, null is passed on to the button.
                val yearlyPlan = billingOptions.firstOrNull { purchasePlanLabel(it) == "年包" }
                AlertDialog(
                    onDismissRequest = { showAvatarFrameMonthlyNotice.value = false },
                    confirmButton = {
                        ProScreenAnnualPlanButton(
                            annualOption = yearlyPlan,
                            viewModel = viewModel,
                            showAvatarFrameMonthlyNotice = showAvatarFrameMonthlyNotice,
                        )()
                    },
                    dismissButton = { ProScreenAvatarNoticeCloseButton(showAvatarFrameMonthlyNotice)() },
                    title = { ProAvatarFrameNoticeTitle() },
                    text = { ProAvatarFrameNoticeText() },
                    containerColor = Color.White,
                )
            }
            // Setting completedOrder to null on dismiss removes this dialog; any new non-null
            // order shows it again.
            completedOrder.value?.let { order ->
                AlertDialog(
                    onDismissRequest = { completedOrder.value = null },
                    confirmButton = {
                        ProScreenOrderCopyButton(context, order, completedOrder)()
                    },
                    dismissButton = { ProScreenDismissButton(completedOrder) },
                    title = { ProCompletedOrderTitle() },
                    text = { ProOrderStatusText(order) },
                    containerColor = Color(0xFFFFFFFF),
                    titleContentColor = ProPageWhite,
                    textContentColor = ProPageMuted,
                )
            }
        }
    }
}
