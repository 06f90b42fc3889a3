/*
 * Shows a modal bottom sheet with ways to unlock a resource once it runs out: one card for each
 * configured unlock option, plus a PRO card for non-PRO users. ResourceUnlockSheet reads the
 * reward-video unlock config for the resource type from AdConfigStore and reads prices from
 * CatalogOfferCache. A launched effect may fetch storefront data and then re-read that cache into
 * local state, so the cards recompose once prices arrive. Each option becomes an UnlockActionCard,
 * which styles itself from an emphasized flag and picks its icon by matching its title text.
 * UnlockBadge draws the small pill labels used both beside a title and in the corner overlay.
 * Every click and dismiss request goes out through the caller's callbacks.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.local.AdConfigStore
import sg.weltevio.next.data.local.CatalogOfferCache
import sg.weltevio.next.domain.model.ResourceTypes
import sg.weltevio.next.domain.model.UnlockOption
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * This palette is private to the file and shared by the sheet, the cards and the badges, so
 * changing one value restyles every place that uses it.
 */
private val SheetBg = Color(0xFFF5F3EB)
private val SheetInk = Color(0xFF1A1814)
private val SheetMuted = Color(0xFF8A8680)
private val SheetCardDark = Color(0xFF2B2722)
private val SheetCardBorder = Color(0xFFE4E0D6)
private val SheetCardSurface = Color(0xFFFFFEFA)
private val SheetGold = Color(0xFFC5A371)
private val SheetGoldSoft = Color(0xFFD4C4A8)

/**
 * 资源耗尽时的统一解锁 sheet：按后台配置展示「看视频解锁」/「商店购买」入口，非 PRO 用户额外展示「开通 PRO」。
 * 商店与 PRO 的价格来自 [CatalogOfferCache]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ResourceUnlockSheet(
    resourceType: String,
    title: String,
    message: String,
    /** 今日额度，仅用于 eyebrow 副文案；null = 不显示。 */
    dailyLimit: Int? = null,
    isPro: Boolean = false,
    onDismiss: () -> Unit,
    onWatchAd: () -> Unit,
    onOpenStore: () -> Unit,
    onOpenPro: () -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full height instead of
    // stopping half-expanded.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // 视频解锁条数独立于商店 offer；这里从 AdConfigStore 取当前 resourceType 的配置。
    val adConfig = AdConfigStore.config
        .collectAsState().value.pullRewardVideo.unlockConfigFor(resourceType)
    // Because the config is collected as state, adConfig and this count are recomputed whenever
    // AdConfigStore emits a new config, even while the sheet is open.
    val unlockCount = adConfig.unlockCount
    // The context is captured during composition because the LaunchedEffect block below is not
    // composable and cannot read LocalContext itself.
    val context = LocalContext.current
    // In the video subtitle these two labels follow the count with no space between them, so
    // unlockCount 3 gives "免费获得 3 " followed by unitLabel and then typeLabel.
    val typeLabel = ResourceTypes.displayName(resourceType)
    val unitLabel = ResourceTypes.unitLabel(resourceType)

    // 商店 / PRO 价格先读缓存；缓存为空时拉取一次商店数据后回填。
    val resourceOfferState = remember(resourceType) { mutableStateOf(CatalogOfferCache.resourceOffer(resourceType)) }
    // Unlike the offer state, this is remembered with no key, so it keeps its value when
    // resourceType changes and is refreshed only by the effect below.
    val proFromState = remember { mutableStateOf(CatalogOfferCache.proFromPrice()) }
    // Keyed on resourceType and isPro, the effect restarts when either one changes, and any fetch
    // still in flight is cancelled. It writes both state holders, so the cards recompose when new
    // values land.
    LaunchedEffect(resourceType, isPro) {
        // If the application is not a NextApplication or has no commerce repository, the effect
        // exits early and the cards keep their cached or fallback subtitles.
        val app = context.applicationContext as? NextApplication ?: return@LaunchedEffect
        val commerce = app.commerceRepository ?: return@LaunchedEffect
        // The cache is checked again here instead of reading the state, so an offer that was
        // cached after the sheet opened skips the booster fetch.
        if (CatalogOfferCache.resourceOffer(resourceType) == null) {
            commerce.getStorefront("BOOSTER")
            // The cache is re-read after getStorefront returns. The offer appears only if that
            // call left one in the cache; otherwise the state stays null and the generic subtitle
            // remains.
            resourceOfferState.value = CatalogOfferCache.resourceOffer(resourceType)
        }
        // Unlike the booster fetch, the PRO storefront is requested on every launch for a non-PRO
        // user, even when a PRO price is already cached. PRO users skip it, and they never see the
        // PRO card.
        if (!isPro) {
            commerce.getStorefront("PRO")
            proFromState.value = CatalogOfferCache.proFromPrice()
        }
    }

    // Dragging down, tapping outside and the text button all route to onDismiss, and the caller
    // decides whether the sheet leaves composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SheetBg,
        dragHandle = { BottomSheetDefaults.DragHandle(color = SheetMuted) }
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 20.dp)
                .padding(bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // eyebrow：资源类型 + 今日额度
            Text(
                text = buildString {
                    // dailyLimit is clamped at zero, so -2 shows as "今日额度 0". A null limit drops
                    // the whole suffix and leaves only the type label.
                    append(typeLabel)
                    if (dailyLimit != null) {
                        append(" · 今日额度 ")
                        append(dailyLimit.coerceAtLeast(0))
                    }
                },
                color = SheetMuted,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
                letterSpacing = 0.2.sp
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = title,
                color = SheetInk,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei,
                lineHeight = 30.sp
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = message,
                color = SheetMuted,
                fontSize = 14.sp,
                fontFamily = wqyMicrohei,
                lineHeight = 21.sp
            )
            Spacer(modifier = Modifier.height(22.dp))
            // 解锁入口及其顺序、推荐项来自后台配置；推荐项以深色卡片 +「推荐」标签展示。
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                val recommendedFirst = adConfig.effectiveDefaultOption
                // A card is emphasized only when its option equals effectiveDefaultOption, so if
                // that option is not in visibleOptions, no card gets the dark style or the badge.
                // An empty list leaves only the PRO card, and only for non-PRO users.
                adConfig.visibleOptions.forEach { option ->
                    val isRecommendedSlot = option == recommendedFirst
                    when (option) {
                        // The subtitle falls back in three steps. A non-blank priceLabel P with a
                        // non-blank quantityLabel Q gives "P · Q，用完即止". A non-blank price alone
                        // gives "P，用完即止". No offer, or a blank price, gives the generic text.
                        UnlockOption.PURCHASE -> UnlockActionCard(
                            title = "商店购买",
                            subtitle = resourceOfferState.value
                                ?.takeIf { it.priceLabel.isNotBlank() && it.quantityLabel.isNotBlank() }
                                ?.let { "${it.priceLabel} · ${it.quantityLabel}，用完即止" }
                                ?: resourceOfferState.value?.takeIf { it.priceLabel.isNotBlank() }?.let {
                                    "${it.priceLabel}，用完即止"
                                }
                                ?: "按需购买，用完即止",
                            emphasized = isRecommendedSlot,
                            topBadge = if (isRecommendedSlot) "推荐" else null,
                            onClick = onOpenStore
                        )
                        // A non-positive unlockCount, such as 0, switches to the generic "看完即可解锁"
                        // text instead of showing a zero count.
                        UnlockOption.VIDEO -> UnlockActionCard(
                            title = "看视频解锁",
                            subtitle = if (unlockCount > 0) "免费获得 $unlockCount $unitLabel$typeLabel" else "看完即可解锁",
                            emphasized = isRecommendedSlot,
                            topBadge = if (isRecommendedSlot) "推荐" else null,
                            onClick = onWatchAd
                        )
                    }
                }

                // PRO 卡：在 isPro=false 时注入到末尾，不与广告/商店竞争推荐位。
                if (!isPro) {
                    // The PRO card always passes emphasized false and no top badge. It is the only
                    // caller that sets tag, which puts an outline PRO badge after the title. Its
                    // price appears only when the cached PRO price is non-blank.
                    UnlockActionCard(
                        title = "开通 PRO",
                        subtitle = proFromState.value?.takeIf { it.isNotBlank() }?.let { "每天更多额度 · 低至 $it" }
                            ?: "每天更多额度",
                        emphasized = false,
                        topBadge = null,
                        tag = "PRO",
                        onClick = onOpenPro
                    )
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Full width with extra vertical padding gives the dismiss text a wide tap target
            // below the cards.
            TextButton(
                onClick = onDismiss,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
            ) {
                Text(
                    text = "下次再说",
                    color = SheetMuted,
                    fontSize = 14.sp,
                    fontFamily = wqyMicrohei
                )
            }
        }
    }

}

@Composable
private fun UnlockActionCard(
    title: String,
    subtitle: String,
    emphasized: Boolean,
    topBadge: String? = null,
    tag: String? = null,
    onClick: () -> Unit
) {
    // Every color switches on emphasized alone. An emphasized card gets the dark fill with light
    // text and no border; a plain card gets the light surface with a 0.5 dp outline.
    val container = if (emphasized) SheetCardDark else SheetCardSurface
    val contentColor = if (emphasized) Color.White else SheetInk
    val mutedColor = if (emphasized) SheetGoldSoft else SheetMuted
    val iconTint = if (emphasized) SheetGold else Color(0xFFB8B3A8)
    val borderColor = if (emphasized) null else BorderStroke(0.5.dp, SheetCardBorder)

    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = container,
        border = borderColor
    ) {
        // The Box stacks its children, so the row is drawn first and the optional top badge is
        // drawn over it afterwards.
        Box {
            // 标签叠加放在卡片左上角，避免占据右侧空间；右侧专留给文字信息。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 18.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 方块图标：底色取图标色的浅色版本。
                val iconSize = 62.dp
                // The icon depends on the exact title strings passed by ResourceUnlockSheet.
                // Renaming a title there without changing it here makes that card fall back to the
                // heart icon, which is the one the PRO card gets.
                val isAdCard = title == "看视频解锁"
                val isStoreCard = title == "商店购买"
                Box(
                    modifier = Modifier
                        .size(iconSize)
                        .background(iconTint.copy(alpha = 0.12f), RoundedCornerShape(14.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    when {
                        isAdCard -> Icon(
                            imageVector = Icons.Filled.PlayArrow,
                            contentDescription = null,
                            tint = iconTint,
                            modifier = Modifier.size(40.dp)
                        )
                        isStoreCard -> Icon(
                            imageVector = Icons.Filled.Storefront,
                            contentDescription = null,
                            tint = iconTint,
                            modifier = Modifier.size(40.dp)
                        )
                        else -> Icon(
                            imageVector = Icons.Filled.Favorite,
                            contentDescription = null,
                            tint = iconTint,
                            modifier = Modifier.size(40.dp)
                        )
                    }
                }
                Spacer(modifier = Modifier.width(14.dp))
                // weight(1f) gives the text column the width left over after the icon square, the
                // spacers and the chevron, so long subtitles wrap instead of pushing the chevron
                // out.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = title,
                            color = contentColor,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = wqyMicrohei
                        )
                        if (tag != null) {
                            Spacer(modifier = Modifier.width(6.dp))
                            UnlockBadge(text = tag, filled = false)
                        }
                    }
                    Text(
                        text = subtitle,
                        color = mutedColor,
                        fontSize = 13.sp,
                        fontFamily = wqyMicrohei
                    )
                }
                Spacer(modifier = Modifier.width(12.dp))
                Icon(
                    imageVector = Icons.Filled.ChevronRight,
                    contentDescription = null,
                    tint = mutedColor
                )
            }
            // 左上角叠加"推荐"标签（绝对定位到卡片左上）。
            if (topBadge != null) {
                // The badge starts 14 dp in and 10 dp down, while the row content starts 16 dp in
                // and 18 dp down. The badge therefore sits over the top-left corner of the icon
                // square.
                Row(
                    modifier = Modifier
                        .padding(start = 14.dp, top = 10.dp)
                        .align(Alignment.TopStart),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    UnlockBadge(
                        text = topBadge,
                        filled = true
                    )
                }
            }
        }
    }
}

@Composable
private fun UnlockBadge(text: String, filled: Boolean) {
    // A 999 dp radius is larger than half the badge height, so the corners clamp into a full pill.
    // Filled badges get a faint gold fill with a softer border; outline badges are transparent
    // with a stronger border.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = if (filled) SheetGold.copy(alpha = 0.14f) else Color.Transparent,
        border = BorderStroke(0.5.dp, SheetGold.copy(alpha = if (filled) 0.55f else 0.70f))
    ) {
        // A 12 sp line height with zero vertical padding keeps the pill tight around the 10 sp
        // text. Only horizontal padding separates the text from the border.
        Text(
            text = text,
            color = SheetGold,
            fontSize = 10.sp,
            fontFamily = wqyMicrohei,
            fontWeight = if (filled) FontWeight.SemiBold else FontWeight.Medium,
            letterSpacing = if (filled) 0.4.sp else 0.sp,
            lineHeight = 12.sp,
            modifier = Modifier
                .padding(horizontal = 6.dp, vertical = 0.dp)
        )
    }
}
