package sg.weltevio.next.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.data.model.ProOrderItemDto
import sg.weltevio.next.data.model.StoreProductDto
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.components.ProBadgeText
import sg.weltevio.next.ui.components.PurchaseAgreementNotice
import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.CommerceViewModel

// 浅色 — 与商店页同一套暖灰底 + 金色点缀
internal val ProPageWhite = Color(0xFF1A1814)   // 正文（近黑暖灰）
internal val ProPageMuted = Color(0xFF8A8680)   // 次要文字
internal val ProAccent = Color(0xFFC5A371)      // 强调金
internal val ProHeroGold = Color(0xFFC5A16F)    // 徽标金
internal val ProSurface = Color(0xFFFFFEFA)     // 白卡片
internal val ProCardBorder = Color(0xFFE4E0D6)  // 卡片描边
private val ProPageBg = Color(0xFFF5F3EB)       // 页面底色
private val ProSelectedCard = Color(0xFF2B2722) // 方案选中态

/** Room the floating purchase bar takes at the bottom of the plan list. */
internal val ProFloatingBarHeight = 132.dp

/**
 * The SKU becomes the option id. The price label doubles as the price shown in the purchase bar
 * and the confirm dialog.
 */
private fun StoreProductDto.toBillingPlanOption(): BillingPlanOption {
    val price = formatStorePrice(amountMinor, currency)
    return BillingPlanOption(
        sku = sku,
        title = title,
        priceLabel = price,
        goldLabel = badge,
        ctaPrice = price,
        description = subtitle.orEmpty(),
        selectionNote = description.orEmpty(),
        ctaLabel = ctaLabel.orEmpty().ifBlank { title },
    )
}

/**
 * Plan kind by SKU or title, in the same order as the view model's annual match: "年包", "季包",
 * "月费", else the plan title.
 */
internal fun purchasePlanLabel(option: BillingPlanOption): String {
    val sku = option.sku.lowercase(Locale.US)
    return when {
        sku.contains("annual") || sku.contains("year") || option.title.contains("年") -> "年包"
        sku.contains("quarter") || option.title.contains("季") -> "季包"
        sku.contains("month") || option.title.contains("月") -> "月费"
        else -> option.title
    }
}

/**
 * Pro 会员页：状态、方案、权益与购买。
 *
 * 页面回到前台（ON_RESUME）时刷新会员状态；账号变化时关闭页面。未开通且未购买时，离开前提示一次免费领 Pro。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProScreen(
    authRepository: AuthRepository,
    viewModel: CommerceViewModel,
    entrySource: MembershipEntrySource,
    onBackClick: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val commerceState = viewModel.state.collectAsState()
    val user by authRepository.currentUser.collectAsState(initial = null)
    val pageAccountOid = remember { mutableStateOf<String?>(null) }
    val showFreeProExitOffer = remember { mutableStateOf(false) }
    val hasCompletedPurchase = remember { mutableStateOf(false) }
    val completedOrder = remember { mutableStateOf<PaymentOrderDto?>(null) }
    val showBenefitsComparison = remember { mutableStateOf(false) }
    val showAvatarFrameMonthlyNotice = remember { mutableStateOf(false) }
    val showOrderHistory = remember { mutableStateOf(false) }
    val showPurchaseConfirm = remember { mutableStateOf(false) }
    var exitOfferShown by remember { mutableStateOf(false) }

    LaunchedEffect(authRepository) {
        authRepository.currentUser.collect(
            ProScreenUserCollector(onBackClick, pageAccountOid, showFreeProExitOffer),
        )
    }
    LaunchedEffect(viewModel) {
        viewModel.events.collect(
            ProScreenCommerceEventCollector(context, hasCompletedPurchase, completedOrder, showFreeProExitOffer),
        )
    }
    // Membership may change while the page is in the background (a payment confirmed elsewhere),
    // so each resume reloads the Pro orders and with them the status.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refreshProStatus()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val state = commerceState.value
    val content = state.storefront?.content
    val proData = state.proData
    // The server's Pro orders answer wins; before they load, the stored user is used.
    val isPro = proData?.isPro ?: user?.isPro ?: false
    val expiryTime = proData?.expiryTime ?: user?.memberExpiry
    val billingOptions = state.storefront?.products.orEmpty().map { it.toBillingPlanOption() }
    val selectedOption = billingOptions.firstOrNull { it.sku == state.selectedSku }
    val isPaymentBusy = state.isPurchasing || state.isSyncing
    val openFreePro = { FreeProActivity.open(context) }
    val closeProPage = {
        if (!isPro && !hasCompletedPurchase.value && !exitOfferShown) {
            exitOfferShown = true
            showFreeProExitOffer.value = true
        } else {
            onBackClick()
        }
    }
    // Back is ignored while a payment runs, as the close button is disabled then.
    BackHandler {
        if (!isPaymentBusy) closeProPage()
    }

    Scaffold(
        containerColor = ProPageBg,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = { ProScreenCloseButton(closeProPage, isPaymentBusy) },
                actions = { ProScreenFreeProAction(openFreePro, isPaymentBusy) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
    ) { padding ->
        ProScreenPaddingContent(
            selectedOption = selectedOption,
            isPro = isPro,
            expiryTime = expiryTime,
            content = content,
            context = context,
            featureIntro = content?.featureIntro,
            billingOptions = billingOptions,
            commerceState = commerceState,
            viewModel = viewModel,
            entrySource = entrySource,
            openFreePro = openFreePro,
            proData = proData,
            showFreeProExitOffer = showFreeProExitOffer,
            onNavigateBack = onBackClick,
            showBenefitsComparison = showBenefitsComparison,
            showAvatarFrameMonthlyNotice = showAvatarFrameMonthlyNotice,
            showOrderHistory = showOrderHistory,
            isPaymentBusy = isPaymentBusy,
            showPurchaseConfirm = showPurchaseConfirm,
            completedOrder = completedOrder,
        ).invoke(padding)
    }
}

@Composable
internal fun ProBackChevron() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = ProPageWhite)
}

/**
 * Hero：标题、副标题、会员状态，以及功能介绍与权益对比入口。
 *
 * For a member the expiry template's {date} is filled with the expiry day (epoch seconds).
 */
@Composable
internal fun ProHeroCard(
    isPro: Boolean,
    proExpiryTime: Long?,
    title: String?,
    subtitle: String?,
    expiryText: String?,
    onFeatureClick: (Int) -> Unit,
    onBenefitsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val expiryDate = proExpiryTime?.let {
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(it * 1000))
    }
    val status = when {
        !isPro -> "尚未开通 Pro"
        expiryDate == null -> "Pro 会员生效中"
        expiryText != null -> expiryText.replace("{date}", expiryDate)
        else -> "Pro 会员生效中，$expiryDate 到期"
    }
    Column(modifier = modifier.fillMaxWidth().padding(top = 4.dp)) {
        ProBadgeText(
            text = title ?: "Pro 会员",
            color = ProPageWhite,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            lineHeight = 40.sp,
        )
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(subtitle, color = ProPageMuted, fontSize = 14.sp, fontFamily = wqyMicrohei, lineHeight = 21.sp)
        }
        Spacer(Modifier.height(16.dp))
        Surface(
            shape = RoundedCornerShape(50),
            color = if (isPro) ProHeroGold.copy(alpha = 0.16f) else ProCardBorder.copy(alpha = 0.6f),
        ) {
            Text(
                text = status,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = if (isPro) ProPageWhite else ProPageMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = wqyMicrohei,
            )
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                "功能介绍 ›",
                modifier = Modifier.clickable { onFeatureClick(0) },
                color = ProAccent,
                fontSize = 13.sp,
                fontFamily = wqyMicrohei,
            )
            Text(
                "权益对比 ›",
                modifier = Modifier.clickable(onClick = onBenefitsClick),
                color = ProAccent,
                fontSize = 13.sp,
                fontFamily = wqyMicrohei,
            )
        }
    }
}

/**
 * 横向方案卡片。The selected card is dark; a tap passes the card's SKU to onSelect.
 */
@Composable
internal fun CompactBillingPlanSelector(
    options: List<BillingPlanOption>,
    selectedSku: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        items(options, key = BillingPlanOption::sku) { option ->
            val selected = option.sku == selectedSku
            Surface(
                onClick = BillingPlanSkuClick(onSelect, option),
                modifier = Modifier.width(128.dp),
                shape = RoundedCornerShape(14.dp),
                color = if (selected) ProSelectedCard else ProSurface,
                border = if (selected) null else BorderStroke(0.5.dp, ProCardBorder),
                content = { BillingPlanOptionContent(option, selected)() },
            )
        }
    }
}

/**
 * 方案下方的次要入口：购买记录、权益对比、免费领 Pro、购买协议。
 */
@Composable
internal fun ProAuxiliaryActions(
    onOpenOrderHistory: () -> Unit,
    onOpenBenefitsComparison: () -> Unit,
    onOpenFreePro: () -> Unit,
    onOpenPurchaseAgreement: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        ProAuxiliaryAction("购买记录", onOpenOrderHistory)
        ProAuxiliaryAction("权益对比", onOpenBenefitsComparison)
        ProAuxiliaryAction("免费领Pro", onOpenFreePro)
        ProAuxiliaryAction("购买协议", onOpenPurchaseAgreement)
    }
}

@Composable
private fun ProAuxiliaryAction(label: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(label, color = ProPageMuted, fontSize = 12.sp, fontFamily = wqyMicrohei)
    }
}

/**
 * 底部浮动购买栏。A server template's {title} and {price} are filled from the selected plan;
 * sync takes priority over purchase for the busy text.
 */
@Composable
internal fun ProPurchaseBar(
    selected: BillingPlanOption,
    ctaTemplate: String?,
    buttonEnabled: Boolean,
    isPurchasing: Boolean,
    isSyncing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cta = (ctaTemplate ?: selected.ctaLabel)
        .replace("{title}", selected.title)
        .replace("{price}", selected.ctaPrice)
    val busyDetail = when {
        isSyncing -> "服务器同步…"
        isPurchasing -> "正在支付…"
        else -> null
    }
    Surface(modifier = modifier.fillMaxWidth(), color = ProPageBg.copy(alpha = 0.96f)) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 12.dp),
        ) {
            Surface(
                onClick = onClick,
                enabled = buttonEnabled,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(16.dp),
                color = if (buttonEnabled) ProHeroGold else ProHeroGold.copy(alpha = 0.45f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = busyDetail ?: cta.ifBlank { selected.title },
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = wqyMicrohei,
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            PurchaseAgreementNotice(textColor = ProPageMuted, linkColor = ProAccent)
        }
    }
}

/**
 * 会员购买记录。Tapping a row copies its order id.
 */
@Composable
internal fun ProOrderHistoryDialog(
    orders: List<ProOrderItemDto>,
    emptyText: String,
    orderTypeLabels: Map<String, String>,
    onCopyOid: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val format = remember { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
        title = { Text("购买记录", color = ProPageWhite, fontFamily = wqyMicrohei) },
        text = {
            if (orders.isEmpty()) {
                Text(emptyText, color = ProPageMuted, fontFamily = wqyMicrohei)
            } else {
                LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                    items(orders, key = { it.oid }) { order ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onCopyOid(order.oid) }
                                .padding(vertical = 10.dp),
                        ) {
                            Text(
                                order.title ?: orderTypeLabels[order.orderType] ?: order.orderType,
                                color = ProPageWhite,
                                fontSize = 14.sp,
                                fontFamily = wqyMicrohei,
                            )
                            Text(
                                "${format.format(Date(order.createdAt * 1000))} · +${order.days} 天 · 订单号 ${order.oid}",
                                color = ProPageMuted,
                                fontSize = 11.sp,
                                fontFamily = wqyMicrohei,
                            )
                        }
                        HorizontalDivider(thickness = 0.5.dp, color = ProCardBorder)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭", color = ProPageMuted, fontFamily = wqyMicrohei) }
        },
    )
}

/**
 * 离开前的一次挽留：去免费领 Pro，或直接离开。
 */
@Composable
internal fun FreeProExitOfferSheet(
    onOpenFreePro: () -> Unit,
    onLeave: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onLeave,
        containerColor = Color.White,
        title = { Text("先别走", color = ProPageWhite, fontFamily = wqyMicrohei) },
        text = {
            Text(
                "看几段短视频攒 Pro 碎片，也能免费领 Pro。",
                color = ProPageMuted,
                fontFamily = wqyMicrohei,
            )
        },
        confirmButton = {
            TextButton(onClick = onOpenFreePro) { Text("免费领Pro", color = ProAccent, fontFamily = wqyMicrohei) }
        },
        dismissButton = {
            TextButton(onClick = onLeave) { Text("仍要离开", color = ProPageMuted, fontFamily = wqyMicrohei) }
        },
    )
}

/**
 * 免费版与 Pro 的权益对比，取代方案列表显示；返回键关闭。The pull counts come from the ad config.
 */
@Composable
internal fun ProBenefitsComparisonDialog(onDismiss: () -> Unit) {
    val adConfig by AdConfigStore.config.collectAsState()
    val freePulls = adConfig.pullRewardVideo.dailyPullCount(false)
    val proPulls = adConfig.pullRewardVideo.dailyPullCount(true)
    val sections = remember(freePulls, proPulls) {
        listOf(
            ProComparisonSection(
                "浏览",
                listOf(
                    ProComparisonItem("广告", "有", "全场景无广告", showProBadge = true),
                    ProComparisonItem("拉一拉", "$freePulls 次/天", "$proPulls 次/天", hasUsageInfo = true),
                    ProComparisonItem("人群筛选", "—", "✓"),
                ),
            ),
            ProComparisonSection(
                "个性化",
                listOf(
                    ProComparisonItem("主题色", "预设", "自定义色盘"),
                    ProComparisonItem("会员字体", "—", "6 款"),
                    ProComparisonItem("头像框", "—", "年费专属", showProBadge = true),
                ),
            ),
            ProComparisonSection(
                "动态",
                listOf(
                    ProComparisonItem("编辑已发布动态", "—", "✓"),
                    ProComparisonItem("云草稿与回收站", "—", "✓"),
                    ProComparisonItem("动态日历与合集", "—", "✓"),
                ),
            ),
            ProComparisonSection(
                "聊天",
                listOf(
                    ProComparisonItem("聊天原图", "—", "✓"),
                    ProComparisonItem("聊天语音", "—", "✓"),
                    ProComparisonItem("表情收藏上限", "基础", "1000"),
                ),
            ),
        )
    }
    BackHandler(onBack = onDismiss)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "权益对比",
                modifier = Modifier.weight(1f),
                color = ProPageWhite,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei,
            )
            TextButton(onClick = onDismiss) { Text("关闭", color = ProPageMuted, fontFamily = wqyMicrohei) }
        }
        Spacer(Modifier.height(8.dp))
        ProComparisonRow("", "免费", "Pro", header = true)
        sections.forEach { section ->
            Spacer(Modifier.height(14.dp))
            Text(section.title, color = ProAccent, fontSize = 12.sp, fontFamily = wqyMicrohei)
            section.items.forEach { item ->
                HorizontalDivider(thickness = 0.5.dp, color = ProCardBorder)
                ProComparisonRow(
                    benefit = if (item.hasUsageInfo) "${item.benefit}（每日）" else item.benefit,
                    freeValue = item.freeValue,
                    proValue = if (item.showProBadge) "${item.proValue} · PRO" else item.proValue,
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun ProComparisonRow(benefit: String, freeValue: String, proValue: String, header: Boolean = false) {
    val weight = if (header) FontWeight.SemiBold else FontWeight.Normal
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Text(benefit, Modifier.weight(1.4f), color = ProPageWhite, fontSize = 13.sp, fontWeight = weight, fontFamily = wqyMicrohei)
        Text(freeValue, Modifier.weight(1f), color = ProPageMuted, fontSize = 13.sp, fontWeight = weight, fontFamily = wqyMicrohei)
        ProBadgeText(proValue, Modifier.weight(1f), color = ProPageWhite, fontSize = 13.sp, fontWeight = weight, fontFamily = wqyMicrohei)
    }
}

@Composable
internal fun ProAvatarFrameNoticeTitle() {
    Text("头像框为年费专属", color = ProPageWhite, fontFamily = wqyMicrohei)
}

@Composable
internal fun ProAvatarFrameNoticeText() {
    Text(
        "月费方案不含头像框。年费方案专属多款头像框，可随时预览与更换。",
        color = ProPageMuted,
        fontFamily = wqyMicrohei,
        lineHeight = 21.sp,
    )
}

@Composable
internal fun ProCompletedOrderTitle() {
    Text("开通成功", color = ProPageWhite, fontFamily = wqyMicrohei)
}

/**
 * Button labels of the Pro page dialogs.
 */
internal object ComposableSingletonsProActivityKt {
    internal val `lambda$4`: @Composable RowScope.() -> Unit = {
        Text("改选年费方案", color = ProAccent, fontFamily = wqyMicrohei)
    }

    internal val `lambda$5`: @Composable RowScope.() -> Unit = {
        Text("仍选月费", color = ProPageMuted, fontFamily = wqyMicrohei)
    }

    internal val `lambda$8`: @Composable RowScope.() -> Unit = {
        Text("复制订单号", color = ProAccent, fontFamily = wqyMicrohei)
    }
}
