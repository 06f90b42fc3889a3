/*
 * Shows the booster-pack store and runs its purchase flow on top of CommerceViewModel. The
 * activity builds the view model for the "BOOSTER" storefront, optionally with a resource type
 * passed in through an intent extra, and hands it to StoreScreen. StoreScreen collects the view
 * model's state, maps storefront products into BoosterPack rows, and renders the hero, product,
 * balance and note sections. A bottom purchase bar appears only while the selected SKU matches a
 * listed product, and buying goes through a confirm dialog before viewModel.purchaseSelected().
 * One-off view model events become toasts or an order-completed dialog that can copy the order id,
 * and every ON_RESUME calls viewModel.onResumed().
 */
package sg.weltevio.next.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import java.util.Locale
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.model.PaymentOrderDto
import sg.weltevio.next.data.model.StoreProductDto
import sg.weltevio.next.ui.components.PurchaseAgreementNotice
import sg.weltevio.next.ui.components.PurchaseConfirmDialog
import sg.weltevio.next.ui.components.PurchaseConfirmKind
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.theme.wqyMicrohei
import sg.weltevio.next.ui.viewmodel.CommerceUiEvent
import sg.weltevio.next.ui.viewmodel.CommerceViewModel
import sg.weltevio.next.ui.viewmodel.CommerceViewModelFactory

/**
 * Hosts StoreScreen full screen; the only input it reads from its intent is the optional resource
 * type that open() may attach.
 */
class StoreActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_RESOURCE_TYPE = "extra_resource_type"

        /**
         * The extra is attached only for a non-blank type, so null, "" and "  " all reach onCreate
         * as a missing extra and produce a null preferredResourceType.
         */
        fun open(context: Context, resourceType: String? = null) {
            val intent = Intent(context, StoreActivity::class.java)
            if (!resourceType.isNullOrBlank()) {
                intent.putExtra(EXTRA_RESOURCE_TYPE, resourceType)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn behind both system bars, which are made transparent; the Scaffold
        // padding and navigationBarsPadding in the purchase bar keep content clear of them.
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // Dark status and navigation bar icons are requested because the page background is a very
        // light warm grey.
        controller.isAppearanceLightStatusBars = true
        controller.isAppearanceLightNavigationBars = true

        // This is null whenever open() was called without a non-blank type, or when the activity
        // was started by an intent lacking the extra.
        val forcedResourceType = intent.getStringExtra(EXTRA_RESOURCE_TYPE)

        // The cast throws ClassCastException if the application object is not a NextApplication,
        // so the repositories below must come from there.
        val app = application as NextApplication
        val factory = CommerceViewModelFactory(
            storefrontCode = "BOOSTER",
            commerceRepository = app.commerceRepository,
            authRepository = app.authRepository,
            paymentGateway = app.paymentGateway,
            paymentSessionStore = app.paymentSessionStore,
            preferredResourceType = forcedResourceType
        )
        // ViewModelProvider scopes the instance to this activity, so it survives configuration
        // changes and the factory is used only when no instance exists yet.
        val viewModel = ViewModelProvider(this, factory)[CommerceViewModel::class.java]

        setContent {
            NextApkTheme {
                StoreScreen(
                    viewModel = viewModel,
                    onNavigateBack = { finish() }
                )
            }
        }
    }
}

// 浅色 — 低饱和暖灰底 + 白色卡片
private val StorePageBg = Color(0xFFF5F3EB)      // 极浅暖灰背景
internal val StorePageMuted = Color(0xFF8A8680)   // 中暖灰
internal val StorePageText = Color(0xFF1A1814)    // 近黑暖灰（非纯黑，更柔）
internal val StoreDivider = Color(0xFFE4E0D6)     // 分割线
private val StoreAccent = Color(0xFFC5A371)      // 金色点缀
/**
 * Used as the fill of the selected pack card in BoosterPackSelector, with white text drawn over
 * it.
 */
private val StoreAccentBright = Color(0xFF2B2722) // 列表选中态
internal val StoreCardSurface = Color(0xFFFFFEFA) // 白卡片（微暖）
private val StoreCta = Color(0xFFC5A16F)         // 按钮实心金

/**
 * The sku becomes the id that StoreScreen compares with state.selectedSku. A null quantity label
 * or description becomes an empty string, and a null or blank CTA label falls back to the product
 * title.
 */
private fun StoreProductDto.toBoosterPack(): BoosterPack = BoosterPack(
    id = sku,
    title = title,
    quantity = quantityLabel.orEmpty(),
    description = description.orEmpty(),
    price = formatStorePrice(amountMinor, currency),
    ctaLabel = ctaLabel.orEmpty().ifBlank { title },
)

// 整数金额不带小数；人民币用 ¥ 前缀，其余币种用币种代码前缀
internal fun formatStorePrice(amountMinor: Int, currency: String): String {
    // Minor units are divided by 100, so 1200 with "CNY" gives "¥12" and 1999 with "USD" gives
    // "USD 19.99". Locale.US forces a dot as the decimal separator whatever the device locale is.
    // A negative value such as -150 has a remainder of -50, so it takes the two-decimal branch and
    // becomes "-1.50".
    val amount = amountMinor / 100.0
    val value = if (amountMinor % 100 == 0) {
        amount.toInt().toString()
    } else {
        String.format(Locale.US, "%.2f", amount)
    }
    return if (currency.equals("CNY", ignoreCase = true)) "\u00a5$value" else "$currency $value"
}

/**
 * Store 商店页面：购买加油包。
 *
 * 页面回到前台（ON_RESUME）时调用 viewModel.onResumed()。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreScreen(
    viewModel: CommerceViewModel,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The State object is kept as well as the delegated value because the section item helpers
    // below take the State itself.
    val commerceState = viewModel.state.collectAsState()
    val state by commerceState
    val content = state.storefront?.content
    // If the storefront has not loaded, the product list is empty, the hero count is 0 and no pack
    // can be selected.
    val boosterPacks = state.storefront?.products.orEmpty().map { it.toBoosterPack() }
    // This is null when nothing is selected or when the selected SKU is not among the current
    // products; in that case the bottom bar is omitted and a pending confirm dialog is cancelled.
    val selectedPack = boosterPacks.firstOrNull { it.id == state.selectedSku }
    // Both dialog flags are held only by remember, so they are lost if the activity is recreated,
    // while the view model state is kept.
    var completedOrder by remember { mutableStateOf<PaymentOrderDto?>(null) }
    var showPurchaseConfirm by remember { mutableStateOf(false) }
    // Either flag disables the purchase button, which keeps a second purchase from starting while
    // a payment or server sync is in progress.
    val paymentBusy = state.isPurchasing || state.isSyncing

    // Events are collected for as long as this composition lives and collection restarts if the
    // view model instance changes. Each PaymentCompleted replaces any order dialog already
    // showing.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            when (event) {
                is CommerceUiEvent.PaymentCompleted -> completedOrder = event.order
                is CommerceUiEvent.Message -> Toast.makeText(context, event.text, Toast.LENGTH_LONG).show()
            }
        }
    }

    // The observer is removed on dispose to avoid leaking this screen through the lifecycle. A
    // lifecycle that is already resumed replays ON_RESUME to a newly added observer, so onResumed
    // also runs on the first composition.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.onResumed()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The background and container are both set to the page colour so the transparent top bar and
    // the edge-to-edge areas show the same warm grey.
    Scaffold(
        modifier = Modifier.background(StorePageBg),
        containerColor = StorePageBg,
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(
                        onClick = onNavigateBack,
                        modifier = Modifier.semantics { contentDescription = "返回" },
                    ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Transparent,
                    navigationIconContentColor = StorePageText,
                ),
            )
        },
        bottomBar = {
            selectedPack?.let { pack ->
                StorePurchaseBar(
                    pack = pack,
                    ctaTemplate = content?.ctaTemplate,
                    enabled = !paymentBusy,
                    purchasing = state.isPurchasing,
                    syncing = state.isSyncing,
                    onPurchase = { showPurchaseConfirm = true },
                )
            }
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(Color.Transparent),
            contentPadding = PaddingValues(bottom = 32.dp),
        ) {
            // The hero always renders; null hero fields fall back to the built-in copy inside
            // StoreHero.
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 4.dp)) {
                    StoreHero(
                        title = content?.hero?.title,
                        subtitle = content?.hero?.description,
                        count = boosterPacks.size,
                    )
                }
            }
            // Each helper is called with the current data, and the value it returns is invoked
            // with this item's scope as the receiver.
            item { StoreProductsItem(content, boosterPacks, viewModel, commerceState)(this) }
            item { StoreBalancesItem(content, commerceState)(this) }
            item { StoreNotesItem(content)(this) }
        }

        // If the selection disappears while the confirm flag is set, the flag is cleared during
        // composition; the resulting recomposition then drops the dialog instead of confirming a
        // product that is no longer listed.
        if (showPurchaseConfirm) {
            val pack = selectedPack
            if (pack == null) {
                showPurchaseConfirm = false
            } else {
                // The title and price come from the mapped pack, so the price text matches
                // formatStorePrice. Confirm hides the dialog before starting the purchase, which
                // leaves only the disabled button as feedback while paying.
                PurchaseConfirmDialog(
                    kind = PurchaseConfirmKind.BOOSTER,
                    productTitle = pack.title,
                    priceLabel = pack.price,
                    onConfirm = {
                        showPurchaseConfirm = false
                        viewModel.purchaseSelected()
                    },
                    onDismiss = { showPurchaseConfirm = false },
                    containerColor = Color.White,
                    titleColor = StorePageText,
                    mutedColor = StorePageMuted,
                    accentColor = StoreAccent,
                )
            }
        }

        // Copying and closing both clear completedOrder, and copyStoreOrderOid shows its own short
        // toast after writing the clipboard.
        completedOrder?.let { order ->
            AlertDialog(
                onDismissRequest = { completedOrder = null },
                containerColor = Color.White,
                titleContentColor = StorePageText,
                textContentColor = StorePageMuted,
                title = {},
                text = {
                    Text(
                        "订单 ${order.oid} 已支付，积分正在自动入账。",
                        fontFamily = wqyMicrohei,
                        fontSize = 14.sp,
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        copyStoreOrderOid(context, order.oid)
                        completedOrder = null
                    }) { Text("复制订单号", fontFamily = wqyMicrohei) }
                },
                dismissButton = {
                    TextButton(onClick = { completedOrder = null }) {
                        Text("关闭", fontFamily = wqyMicrohei)
                    }
                },
            )
        }
    }
}

/**
 * Hero：大标题 + 副标题 + 分隔线 + 三项说明。
 */
@Composable
private fun StoreHero(
    title: String?,
    subtitle: String?,
    count: Int,
    modifier: Modifier = Modifier,
) {
    // Null title or subtitle falls back to fixed copy, so the hero has text before the storefront
    // content arrives.
    Column(modifier = modifier.fillMaxWidth().padding(top = 4.dp)) {
        Text(
            text = title ?: "给此刻需要的功能加一点油",
            color = StorePageText,
            fontSize = 34.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei,
            letterSpacing = (-0.8).sp,
            lineHeight = 42.sp,
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = subtitle ?: "所购次数会叠加到对应功能，用完即止。",
            color = StorePageMuted,
            fontSize = 14.sp,
            fontFamily = wqyMicrohei,
            lineHeight = 21.sp,
        )
        Spacer(modifier = Modifier.height(28.dp))

        HorizontalDivider(thickness = 0.5.dp, color = StoreDivider)

        // 三段品牌承诺，以细竖线分隔
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // A count of 0, as happens before products load or when the list is empty, shows a
            // dash instead of "0 种".
            StoreMetric(if (count > 0) "$count 种" else "—", "功能加油包", Modifier.weight(1f))
            // A thin vertical rule of 0.5 dp by 36 dp separates adjacent metrics and is centred
            // against their taller text columns.
            Box(
                modifier = Modifier
                    .width(0.5.dp)
                    .height(36.dp)
                    .align(Alignment.CenterVertically)
                    .background(StoreDivider),
            )
            StoreMetric("不订阅", "按需购买", Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .width(0.5.dp)
                    .height(36.dp)
                    .align(Alignment.CenterVertically)
                    .background(StoreDivider),
            )
            StoreMetric("不续费", "单次生效", Modifier.weight(1f))
        }
    }
}

/**
 * The caller passes Modifier.weight(1f), so the three metrics share the row width equally and each
 * centres its two lines.
 */
@Composable
private fun StoreMetric(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = value,
            color = StorePageText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei,
            letterSpacing = (-0.2).sp,
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = label,
            color = StorePageMuted,
            fontSize = 10.sp,
            fontFamily = wqyMicrohei,
            letterSpacing = 0.4.sp,
        )
    }
}

/**
 * 区块 eyebrow：编号徽章 + 中文标题。
 */
@Composable
internal fun StoreSectionEyebrow(
    index: String,
    title: String,
    modifier: Modifier = Modifier,
) {
    // The index is shown exactly as given, inside a rounded badge whose divider-coloured fill is
    // at 55% alpha.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // 编号徽章：半透明分割线色底 + 灰字
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = StoreDivider.copy(alpha = 0.55f),
        ) {
            Text(
                text = index,
                modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                color = StorePageMuted,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = wqyMicrohei,
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        Text(
            text = title,
            color = StorePageText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei,
        )
    }
}

/**
 * The selector keeps no state of its own: it highlights the card whose id equals selectedId and
 * reports taps through onSelect, leaving the caller to update the selection. When selectedId is
 * null or matches no pack, every card is drawn unselected.
 */
@Composable
internal fun BoosterPackSelector(
    list: List<BoosterPack>,
    selectedId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        list.forEach { pack ->
            val selected = pack.id == selectedId
            // The fill colour animates between the dark selected tone and the card surface. Each
            // animation is tied to its position in the loop, so reordering the list can carry an
            // animation over to a different pack.
            val container by animateColorAsState(
                targetValue = if (selected) StoreAccentBright else StoreCardSurface,
                label = "packContainer",
            )
            val titleColor = if (selected) Color.White else StorePageText
            val descColor = if (selected) Color.White.copy(alpha = 0.72f) else StorePageMuted
            val quantityColor = if (selected) Color.White else StorePageText
            val priceColor = if (selected) StoreAccent else StorePageMuted
            val markerRingColor = if (selected) StoreAccent else StoreDivider

            Surface(
                onClick = { onSelect(pack.id) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = container,
                border = if (selected) null else BorderStroke(0.5.dp, StoreDivider),
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 单选 marker — 圈环样式，比 RadioButton 更轻
                    Box(
                        modifier = Modifier
                            .size(18.dp)
                            .border(1.5.dp, markerRingColor, CircleShape)
                            .padding(4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The inner dot fills what the 4 dp padding leaves of the 18 dp ring and
                        // appears only on the selected card.
                        if (selected) {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clip(CircleShape)
                                    .background(StoreAccent),
                            )
                        }
                    }
                    Spacer(modifier = Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = pack.title,
                            color = titleColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = wqyMicrohei,
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = pack.description,
                            color = descColor,
                            fontSize = 12.sp,
                            fontFamily = wqyMicrohei,
                            lineHeight = 17.sp,
                        )
                    }
                    // Quantity and price are right-aligned in their own column, while the title
                    // column takes the remaining width through weight(1f).
                    Column(horizontalAlignment = Alignment.End) {
                        Text(
                            text = pack.quantity,
                            color = quantityColor,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = wqyMicrohei,
                            letterSpacing = (-0.3).sp,
                        )
                        Spacer(modifier = Modifier.height(3.dp))
                        Text(
                            text = pack.price,
                            color = priceColor,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = wqyMicrohei,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Notes are numbered from 1 and padded to two digits, so index 0 shows "01" and index 9 shows
 * "10"; padStart never truncates, so a hundredth note shows "100". An empty list renders nothing.
 */
@Composable
internal fun PurchaseNotes(notes: List<String>, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
    ) {
        notes.forEachIndexed { index, note ->
            Row(
                modifier = Modifier.padding(bottom = 13.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 两位序号 + 说明文字
                Text(
                    text = (index + 1).toString().padStart(2, '0'),
                    modifier = Modifier.width(42.dp),
                    color = StoreAccent.copy(alpha = 0.75f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.sp,
                )
                Text(
                    text = note,
                    color = StorePageMuted,
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                    lineHeight = 18.sp,
                )
            }
        }
    }
}

@Composable
internal fun ResourceBalances(balances: Map<String, Int>, modifier: Modifier = Modifier) {
    // Known resource keys get display labels, and any other key is shown as its raw string.
    val labels = mapOf(
        "PULL" to "拉一拉",
        "ECHO_REFILL" to "同频续杯",
        "VOICE_MESSAGE" to "语音",
        "CHAT_ORIGINAL" to "聊天原图",
    )
    Column(modifier = modifier.fillMaxWidth()) {
        // Rows follow the map's own iteration order, and each balance is shown as a plain integer
        // with no formatting.
        balances.forEach { (key, value) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = labels[key] ?: key,
                    color = StorePageMuted,
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                )
                Text(
                    text = value.toString(),
                    color = StorePageText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = wqyMicrohei,
                )
            }
        }
    }
}

/**
 * The bar text is chosen in order: busy status first, then the CTA built from the template, then
 * the pack title if that CTA comes out blank.
 */
@Composable
private fun StorePurchaseBar(
    pack: BoosterPack,
    ctaTemplate: String?,
    enabled: Boolean,
    purchasing: Boolean,
    syncing: Boolean,
    onPurchase: () -> Unit,
) {
    // A storefront-wide template takes precedence over the per-pack label. Only the {title} and
    // {price} placeholders are replaced, so "Buy {title} for {price}" with title "Echo" and price
    // "¥12" becomes "Buy Echo for ¥12".
    val template = ctaTemplate ?: pack.ctaLabel
    val cta = template
        .replace("{title}", pack.title)
        .replace("{price}", pack.price)
    // Syncing is checked first, so when both flags are true the bar shows the sync message rather
    // than the payment one.
    val busyDetail = when {
        syncing -> "服务器同步…"
        purchasing -> "正在支付…"
        else -> null
    }
    // The bar background is the page colour at 96% alpha, so list content scrolling beneath it
    // stays faintly visible.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = StorePageBg.copy(alpha = 0.96f),
    ) {
        Column(
            modifier = Modifier
                .navigationBarsPadding()
                .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 12.dp),
        ) {
            // 主 CTA：不可用时半透明
            Surface(
                onClick = onPurchase,
                enabled = enabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp),
                shape = RoundedCornerShape(16.dp),
                color = if (enabled) StoreCta else StoreCta.copy(alpha = 0.45f),
            ) {
                // When disabled, the button also ignores taps through its enabled flag, not just
                // through the dimmed 45% alpha colour.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = busyDetail ?: cta.ifBlank { pack.title },
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = wqyMicrohei,
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The agreement notice always sits under the button, whether or not a purchase is in
            // progress.
            PurchaseAgreementNotice(
                textColor = StorePageMuted,
                linkColor = StoreAccent,
            )
        }
    }
}

/**
 * 把订单号复制到剪贴板并提示。
 */
internal fun copyStoreOrderOid(context: Context, orderOid: String) {
    // The cast assumes the clipboard service is available as a ClipboardManager from the given
    // context.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
        as ClipboardManager
    // The order id is stored as plain text, replacing whatever was on the clipboard before, and
    // the label string travels with the clip.
    cm.setPrimaryClip(ClipData.newPlainText("支付订单号", orderOid))
    Toast.makeText(context, "订单号已复制", Toast.LENGTH_SHORT).show()
}
