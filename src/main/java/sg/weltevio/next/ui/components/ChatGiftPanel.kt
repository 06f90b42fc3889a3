/*
 * Renders a modal bottom sheet for gifting a product to a chat recipient, driven entirely by the
 * GiftUiState passed in. Every user action goes back out through callbacks, so selection,
 * purchase, retry and dismissal are decided by the caller, and the sheet only redraws from the
 * next state. ChatGiftSheet picks one of four layouts: a spinner, an error with retry, an empty
 * notice, or the full catalog. The full layout reorders the products, draws each through
 * GiftProductRow, and places a fixed pay button below a height-capped list. The private helpers
 * derive a row's title, icon and price text from product fields, and formatGiftPrice is shared by
 * the rows and the pay button label.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.composables.icons.lucide.Coffee
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.MousePointerClick

import java.util.Locale

import sg.weltevio.next.data.model.GiftProductDto
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.GiftUiState

/**
 * Palette of the sheet; GiftSheetInk and GiftSheetHandle are internal so other files in the same
 * module can reuse them, while the rest stay private to this file.
 */
private val GiftSheetBg = Color(0xFFFFFFFF) // 标白 #FFFFFF
private val GiftSheetRow = Color(0xFFF7F7F8)
internal val GiftSheetInk = Color(0xFF1F1F1F)
private val GiftSheetMuted = Color(0xFF8E8E93)
internal val GiftSheetHandle = Color(0xFFD8D4CA)

/**
 * 送礼面板：收礼人信息、商品列表和底部支付按钮。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatGiftSheet(
    state: GiftUiState,
    onSelectProduct: (String) -> Unit,
    onPurchase: () -> Unit,
    onRetry: () -> Unit,
    onRulesClick: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of first
    // stopping at a half-expanded position.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val accent = MaterialTheme.colorScheme.primary
    // Caps the product list at 48% of the screen height in dp; on an 800dp-tall screen the cap is
    // 384dp, and longer lists scroll inside the LazyColumn while the pay button stays visible
    // below it.
    val maxListHeight = (LocalConfiguration.current.screenHeightDp * 0.48f).dp
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = GiftSheetBg,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(GiftSheetHandle),
            )
        },
    ) {
        // Branch order matters: the loading and error layouts only take over while no catalog
        // exists, so a reload or a failed retry after a catalog has loaded keeps showing the list
        // instead of blanking it.
        when {
            state.isLoading && state.catalog == null -> {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(40.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = accent,
                    )
                }
            }
            // The null check in the condition lets errorMessage be passed to Text as a non-null
            // String inside this branch.
            state.errorMessage != null && state.catalog == null -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = state.errorMessage,
                        color = GiftSheetMuted,
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry only notifies the caller; this branch stays on screen until the state
                    // gains a catalog or loses the error.
                    OutlinedButton(onClick = onRetry) { Text("重试") }
                    TextButton(onClick = onDismiss) { Text("取消") }
                }
            }
            // Reached when there is no catalog, no error and no load in progress; only retry is
            // offered here, so the user closes the sheet by dragging it or tapping outside, which
            // calls onDismissRequest.
            state.catalog == null -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 24.dp, vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("当前暂无可赠送商品", color = GiftSheetMuted, fontFamily = wqyMicrohei)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = onRetry) { Text("重试") }
                }
            }
            else -> {
                // Cannot throw, because the earlier branches already handled every case where
                // catalog is null.
                val catalog = checkNotNull(state.catalog)
                // A blank recipient name falls back to a fixed label, which then feeds the avatar,
                // its content description and the header title.
                val recipientName = catalog.recipient.name.ifBlank { "好友" }
                val selected = state.selectedProduct
                // busy covers both order creation and payment confirmation; while either flag is
                // set, rows ignore clicks and the pay button is disabled, so the selection cannot
                // change and a second purchase cannot start mid-payment.
                val busy = state.isPurchasing || state.isSyncing
                // Keyed on catalog.products, so the order is recomputed only when the product list
                // changes. RESOURCE items keep their original order, and any product whose type is
                // neither RESOURCE nor PRO is dropped. For PRO skus "pro_year" at 9800,
                // "pro_month_a" at 1800 and "pro_month_b" at 1200, the result is month_b, month_a,
                // year. Because "month" is tested first, a sku containing both words ranks as
                // monthly.
                val orderedProducts = remember(catalog.products) {
                    // 资源类在前；Pro 按月、年、其他排序，同档按价格升序。
                    catalog.products
                        .filter { it.productType.equals("RESOURCE", ignoreCase = true) }
                        .plus(
                            catalog.products
                                .filter { it.productType.equals("PRO", ignoreCase = true) }
                                .sortedWith(
                                    compareBy<GiftProductDto> { product ->
                                        when {
                                            product.sku.contains("month", ignoreCase = true) -> 0
                                            product.sku.contains("year", ignoreCase = true) -> 1
                                            else -> 2
                                        }
                                    }.thenBy { it.amountMinor },
                                ),
                        )
                }
                // Selected rows get the theme primary at 10% alpha, computed once here and passed
                // into every row.
                val selectedBg = accent.copy(alpha = 0.10f)

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp)
                        .padding(bottom = 10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 头部：收礼人头像、标题与说明、规则入口。
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp, bottom = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        AvatarWithFrame(
                            avatarPath = catalog.recipient.avatarPath,
                            displayName = recipientName,
                            frameId = catalog.recipient.avatarFrameId,
                            size = 40.dp,
                            contentDescription = recipientName,
                        )
                        Spacer(Modifier.width(10.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // A non-blank title is used as a template with every "{name}" replaced
                            // by the recipient name; a null or blank title falls back to a fixed
                            // phrase followed by the name.
                            Text(
                                text = catalog.gift.title?.takeIf { it.isNotBlank() }?.replace("{name}", recipientName)
                                    ?: "送给 $recipientName",
                                color = GiftSheetInk,
                                fontSize = 17.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = wqyMicrohei,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // A null or blank description falls back to a fixed one-line hint.
                            Text(
                                text = catalog.gift.description?.takeIf { it.isNotBlank() } ?: "TA 会在对话里立刻收到",
                                color = GiftSheetMuted,
                                fontSize = 12.sp,
                                fontFamily = wqyMicrohei,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        TextButton(onClick = onRulesClick) {
                            Text("规则", fontSize = 13.sp, fontFamily = wqyMicrohei)
                        }
                    }

                    // This list can be empty even when catalog.products is not, because the
                    // ordering step keeps only RESOURCE and PRO products.
                    if (orderedProducts.isEmpty()) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 28.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("当前暂无可赠送商品", color = GiftSheetMuted, fontSize = 13.sp, fontFamily = wqyMicrohei)
                        }
                    } else {
                        // 商品整体允许小屏滚动，底部主按钮保持固定可见。
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = maxListHeight),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Rows are keyed by sku, so skus must be unique within the list, since
                            // LazyColumn rejects duplicate keys; selection is also matched by sku.
                            items(
                                items = orderedProducts,
                                key = { it.sku },
                            ) { product ->
                                GiftProductRow(
                                    dto = product,
                                    selected = state.selectedProduct?.sku == product.sku,
                                    enabled = !busy,
                                    selectedBg = selectedBg,
                                    accent = accent,
                                    onClick = { onSelectProduct(product.sku) },
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // Enabled only with a selection and while not busy; onPurchase takes no
                    // argument, so the caller must purchase the product it recorded through
                    // onSelectProduct.
                    Button(
                        onClick = onPurchase,
                        enabled = selected != null && !busy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accent,
                            contentColor = Color.White,
                            disabledContainerColor = accent.copy(alpha = 0.45f),
                            disabledContentColor = Color.White.copy(alpha = 0.85f),
                        ),
                    ) {
                        // While busy, a small spinner is placed before the label inside the
                        // button.
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        // isSyncing is checked before isPurchasing, so if both flags are set the
                        // confirmation text wins; with a CNY product at amountMinor 1800 selected
                        // and neither flag set, the label ends in "¥ 18".
                        val label = when {
                            state.isSyncing -> "正在确认支付结果"
                            state.isPurchasing -> "正在创建订单"
                            selected != null -> "支付 ${formatGiftPrice(selected.amountMinor, selected.currency)}"
                            else -> "支付"
                        }
                        Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = wqyMicrohei, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }

                    // 底部购买协议说明。
                    PurchaseAgreementNotice(
                        text = "赠送即表示同意",
                        textColor = GiftSheetMuted,
                        linkColor = accent,
                        modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * Draws one selectable product; selection is shown three ways: the row background, a 3dp accent
 * bar on the left edge, and the icon tint.
 */
@Composable
private fun GiftProductRow(
    dto: GiftProductDto,
    selected: Boolean,
    enabled: Boolean,
    selectedBg: Color,
    accent: Color,
    onClick: () -> Unit,
) {
    val rowBg = if (selected) selectedBg else GiftSheetRow
    // The icon tile uses the accent at 16% alpha when selected and a fixed light grey otherwise.
    val iconBg = if (selected) accent.copy(alpha = 0.16f) else Color(0xFFEDEDEF)
    // Falls back to the trimmed subtitle when the trimmed description is empty or blank; if both
    // are blank, the second text line is left out.
    val description = dto.description?.trim().orEmpty()
        .ifBlank { dto.subtitle?.trim().orEmpty() }
    // A null quantity label becomes empty, which hides the quantity text above the price.
    val quantity = dto.quantityLabel?.trim().orEmpty()
    val title = giftDisplayTitle(dto)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(rowBg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar is transparent rather than removed when unselected, so selecting a row does not
        // shift its content sideways.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(54.dp)
                .background(if (selected) accent else Color.Transparent),
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(iconBg),
                contentAlignment = Alignment.Center,
            ) {
                // contentDescription is null because the icon only decorates the title beside it.
                AppIcon(
                    imageVector = giftProductIcon(dto),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (selected) accent else GiftSheetMuted,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = GiftSheetInk,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = wqyMicrohei,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (description.isNotBlank()) {
                    Text(
                        text = description,
                        color = GiftSheetMuted,
                        fontSize = 12.sp,
                        fontFamily = wqyMicrohei,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Column(
                horizontalAlignment = Alignment.End,
            ) {
                if (quantity.isNotBlank()) {
                    Text(
                        text = quantity,
                        color = GiftSheetInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = wqyMicrohei,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Price text always shows, formatted the same way as the pay button label.
                Text(
                    text = formatGiftPrice(dto.amountMinor, dto.currency),
                    color = GiftSheetMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = wqyMicrohei,
                )
            }
        }
    }
}

/**
 * Adds a "PRO " prefix to PRO product titles unless the trimmed title is empty or already starts
 * with "PRO" in any letter case. For example, "Monthly" becomes "PRO Monthly", while "pro monthly"
 * stays unchanged.
 */
private fun giftDisplayTitle(product: GiftProductDto): String {
    val raw = product.title.trim()
    return if (product.productType.equals("PRO", ignoreCase = true) && raw.isNotEmpty() && !raw.startsWith("PRO", ignoreCase = true)) {
        "PRO $raw"
    } else {
        raw
    }
}

/**
 * productType PRO is checked first and wins over any resourceType; resourceType is compared
 * case-sensitively, unlike productType, and unmatched values get the generic gift icon.
 */
private fun giftProductIcon(product: GiftProductDto): ImageVector =
    when {
        product.productType.equals("PRO", ignoreCase = true) -> LucidIcon.Crown
        product.resourceType == "PULL" -> Lucide.MousePointerClick
        product.resourceType == "ECHO_REFILL" -> Lucide.Coffee
        product.resourceType == "VOICE_MESSAGE" -> LucidIcon.Mic
        product.resourceType == "CHAT_ORIGINAL" -> LucidIcon.Image
        else -> LucidIcon.Gift
    }

/**
 * amountMinor is read as hundredths of the major unit. When it divides evenly by 100, no decimals
 * are printed, so 1800 gives "18". Otherwise the amount is rounded to one decimal, so 1850 gives
 * "18.5". Locale.US keeps the decimal separator a dot whatever the device locale is.
 */
private fun formatGiftPrice(amountMinor: Int, currency: String): String {
    val major = amountMinor / 100.0
    val amount = if (amountMinor % 100 == 0) {
        major.toInt().toString()
    } else {
        String.format(Locale.US, "%.1f", major)
    }
    // CNY in any letter case is shown with the yuan sign; any other code is printed as given
    // before the amount, e.g. "USD 18.5".
    return if (currency.equals("CNY", ignoreCase = true)) "¥ $amount" else "$currency $amount"
}
