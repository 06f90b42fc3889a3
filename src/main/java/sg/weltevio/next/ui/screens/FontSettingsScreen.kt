/*
 * Renders the font settings page, where the user picks an app font from a standard list and a
 * member-only list, sees a preview, and can open the font scale sub-page. A tap goes through
 * selectFont, which checks membership from the repository's user flow, then starts a timed
 * coroutine that writes the choice to ThemeStore. Three remembered states (showApplyFeedback,
 * applyFeedbackStage, pendingFontOption) are shared between selectFont and
 * FontApplyFeedbackOverlay, which is drawn over the Scaffold while a change is applied. The helper
 * composables below it draw the preview card, section titles, option cards, rows and dividers.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.AppFontOption
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.components.ProNameBadge
import sg.weltevio.next.ui.theme.fontFamilyFor
import sg.weltevio.next.ui.theme.wqyMicrohei

// 标准字体：系统默认与内置字体。
private val StandardFontOptions = listOf(AppFontOption.SYSTEM_DEFAULT, AppFontOption.BUILT_IN)

// 会员字体：所有仅限会员使用的字体选项。
private val MemberFontOptions = AppFontOption.entries.filter { it.isProOnly }

// 字体设置页，字号缩放入口跳转到二级页。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FontSettingsScreen(
    repository: AuthRepository,
    onNavigateBack: () -> Unit,
    onNavigateToFontScale: () -> Unit
) {
    // 会员状态取自当前用户资料流。
    val user by repository.currentUser.collectAsState(initial = repository.getCachedCurrentUser())
    // A null user counts as not a member, as does a user whose isPro is not true.
    val isPro = user?.isPro == true
    // The preview card, the selected marks and the same-font check in selectFont all compare
    // against this stored value. It changes only once ThemeStore.updateFontOption has run, not at
    // the moment of the tap.
    val currentOption = ThemeStore.appFontOption.value
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Besides showing the overlay, this flag works as a lock: while it is true, selectFont drops
    // further taps, so two apply coroutines never run at the same time.
    val showApplyFeedback = remember { mutableStateOf(false) }
    // Reset to APPLYING at the start of every selection, so the overlay opens with the spinner
    // even if the last run ended on APPLIED.
    val applyFeedbackStage = remember { mutableStateOf(FontApplyStage.APPLYING) }
    // Holds the font that the overlay names. It stays set after the overlay is hidden, so the text
    // does not change back during the exit animation.
    val pendingFontOption = remember { mutableStateOf(currentOption) }
    // 页面底色：暗色模式用主题背景色，浅色模式用固定浅灰。
    val darkThemeEnabled = when (ThemeStore.appThemeMode.value) {
        // SYSTEM follows the device setting, while DARK and LIGHT override it.
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
    }
    val pageBackground = if (darkThemeEnabled) MaterialTheme.colorScheme.background else Color(0xFFEFEFEF)

    // 未解锁的会员字体跳转会员页；否则先展示“应用中”反馈，延时写入设置后切换为“已应用”再收起。
    fun selectFont(option: AppFontOption) {
        // Haptic feedback fires before any check, so locked taps and ignored taps also vibrate.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // A locked member font is never written. The tap only opens the membership entry, tagged
        // with the FONT_SETTINGS source.
        if (option.isProOnly && !isPro) {
            ProActivity.open(context, MembershipEntrySource.FONT_SETTINGS)
            return
        }
        // Tapping the font already in use does nothing, and so does tapping while the overlay is
        // still showing.
        if (option == currentOption || showApplyFeedback.value) return
        // The pending option and the stage are set before the overlay becomes visible, so its
        // first frame already names the new font with a spinner.
        pendingFontOption.value = option
        applyFeedbackStage.value = FontApplyStage.APPLYING
        showApplyFeedback.value = true
        // Timeline: the spinner shows for 450 ms, then the font is written, and after 160 ms more
        // the check shows. After another 650 ms the overlay starts its 180 ms fade, which is about
        // 1.26 s from tap to exit. The scope comes from rememberCoroutineScope, so leaving the
        // screen cancels this coroutine. If that happens before the write, the font stays
        // unchanged.
        scope.launch {
            delay(450)
            // The write happens while the overlay covers the centre, so the page restyles behind
            // it.
            ThemeStore.updateFontOption(option)
            delay(160)
            applyFeedbackStage.value = FontApplyStage.APPLIED
            delay(650)
            // Clearing the flag also lets selectFont accept taps again.
            showApplyFeedback.value = false
        }
    }

    // The Box lets the overlay, its last child, draw on top of the whole Scaffold.
    Box(modifier = Modifier.fillMaxSize()) {
        // The top bar is given zero window insets, so it adds no system-bar padding of its own.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text("字体设置", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
                    navigationIcon = { FontSettingsBackButton(haptic, onNavigateBack)() },
                    windowInsets = WindowInsets(0),
                    // 顶栏与页面使用同一底色。
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = pageBackground,
                        navigationIconContentColor = MaterialTheme.colorScheme.primary,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        actionIconContentColor = MaterialTheme.colorScheme.primary
                    )
                )
            },
            containerColor = pageBackground
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Shows the stored font, not the pending one, so the preview switches only when
                // the write lands at the 450 ms mark.
                FontPreviewCard(
                    name = currentOption.displayName,
                    fontFamily = fontFamilyFor(currentOption)
                )
                // In both option cards a divider goes only before rows with index above 0, so none
                // appears above the first row or below the last.
                FontSectionTitle(title = "标准字体")
                FontOptionsCard {
                    StandardFontOptions.forEachIndexed { index, option ->
                        if (index > 0) FontOptionDivider()
                        // Standard fonts are never locked. A tap on one is still dropped if it is
                        // the current font or an apply is running.
                        FontOptionRow(
                            option = option,
                            selected = option == currentOption,
                            locked = false,
                            onClick = { selectFont(option) }
                        )
                    }
                }
                // The header badge opens the membership entry whether or not the user is already a
                // member.
                FontSectionTitle(
                    title = "会员字体",
                    showProBadge = true,
                    onProBadgeClick = { ProActivity.open(context, MembershipEntrySource.FONT_SETTINGS) }
                )
                FontOptionsCard {
                    // Every row here is locked when the user is not a member. If no option is
                    // marked isProOnly, the card is an empty surface.
                    MemberFontOptions.forEachIndexed { index, option ->
                        if (index > 0) FontOptionDivider()
                        // The row click still goes through selectFont, which redirects locked
                        // fonts. The badge click skips selectFont, so it gives no haptic feedback.
                        FontOptionRow(
                            option = option,
                            selected = option == currentOption,
                            locked = !isPro,
                            onClick = { selectFont(option) },
                            onProBadgeClick = { ProActivity.open(context, MembershipEntrySource.FONT_SETTINGS) }
                        )
                    }
                }
                // The font scale entry navigates straight away through onNavigateToFontScale, with
                // no haptic and no apply overlay.
                FontOptionsCard {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onNavigateToFontScale)
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The weighted column takes all the width left in the row.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "字号缩放",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                            Text(
                                text = "调整阅读和控件标签的显示尺寸",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            }
        }
        // The overlay gets the pending option rather than the stored one, so it names the font
        // being applied even before the write.
        FontApplyFeedbackOverlay(
            visible = showApplyFeedback.value,
            stage = applyFeedbackStage.value,
            option = pendingFontOption.value
        )
    }
}

/**
 * Shows a centred card with a spinner or a check, a status line and the font name, all drawn in
 * the font being applied. Visibility and stage come only from the parameters, so the caller
 * controls the whole timeline.
 */
@Composable
private fun FontApplyFeedbackOverlay(
    visible: Boolean,
    stage: FontApplyStage,
    option: AppFontOption,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(animationSpec = tween(140)),
            exit = fadeOut(animationSpec = tween(180))
        ) {}
        // Enter fades in over 140 ms while scaling up from 94% over 220 ms. Exit fades over 180 ms
        // while shrinking to 97%.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(animationSpec = tween(140)) +
                scaleIn(animationSpec = tween(220), initialScale = 0.94f),
            exit = fadeOut(animationSpec = tween(180)) +
                scaleOut(animationSpec = tween(180), targetScale = 0.97f)
        ) {
            // The card is a fixed 154 dp wide. Long font names are held to one line by maxLines on
            // the name text.
            Surface(
                modifier = Modifier.width(154.dp),
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f),
                tonalElevation = 0.dp,
                shadowElevation = 18.dp
            ) {
                // The overlay uses the target font from its first frame, while the page behind it
                // still uses the old font.
                val fontFamily = fontFamilyFor(option)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 22.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Every stage other than APPLIED shows the spinner.
                    if (stage == FontApplyStage.APPLIED) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(32.dp),
                            strokeWidth = 3.dp
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = if (stage == FontApplyStage.APPLIED) "已应用" else "正在应用",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = fontFamily
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = option.displayName,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontFamily = fontFamily,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Stateless preview: shows the given name and two fixed sample lines in the given font family. The
 * caller chooses which option's family to pass.
 */
@Composable
internal fun FontPreviewCard(
    name: String,
    fontFamily: FontFamily,
) {
    // 渐变背景取自当前主题主色。
    val themeAccent = MaterialTheme.colorScheme.primary
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    ) {
        // Brush.linearGradient with no start or end runs diagonally from the top-left, fading the
        // accent from 19% to 6% alpha and then to transparent.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        listOf(
                            themeAccent.copy(alpha = 0.19f),
                            themeAccent.copy(alpha = 0.06f),
                            Color.Transparent
                        )
                    )
                )
                .padding(20.dp)
        ) {
            // 预览文字使用传入的字体族。
            Text(
                text = name,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = fontFamily
            )
            Spacer(modifier = Modifier.height(18.dp))
            Text(
                text = "点亮共鸣，找到同频",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily
            )
            Spacer(modifier = Modifier.height(7.dp))
            Text(
                text = "春风有信，花开有期。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 15.sp,
                fontFamily = fontFamily
            )
        }
    }
}

/**
 * Draws a group label, with the membership badge added only when showProBadge is true.
 * onProBadgeClick is passed to ProNameBadge unchanged, including when it is null.
 */
@Composable
internal fun FontSectionTitle(
    title: String,
    showProBadge: Boolean = false,
    onProBadgeClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 分组标题固定使用 wqyMicrohei 字体，不随所选字体变化。
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
        if (showProBadge) {
            Spacer(modifier = Modifier.width(8.dp))
            ProNameBadge(
                size = 15.dp,
                onClick = onProBadgeClick,
            )
        }
    }
}

/**
 * Wraps rows in one rounded surface and stacks them in a Column. Dividers are left to the caller.
 */
@Composable
internal fun FontOptionsCard(
    content: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp
    ) {
        // The content lambda runs inside this Column, so rows emitted by a forEach stack
        // vertically.
        Column { content() }
    }
}

/**
 * The whole row calls onClick even when locked is true. Blocking locked fonts is left to the
 * handler passed in, which is selectFont on this page.
 */
@Composable
internal fun FontOptionRow(
    option: AppFontOption,
    selected: Boolean,
    locked: Boolean,
    onClick: () -> Unit,
    onProBadgeClick: (() -> Unit)? = null,
) {
    // 每个字体都用自己的字样渲染名称和样例字，列表本身就是选择前预览。
    val fontFamily = fontFamilyFor(option)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A selected tile switches from the 10% primary tint to a white background and also gains
        // the border.
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(if (selected) Color.White else MaterialTheme.colorScheme.primary.copy(alpha = 0.1f))
                .then(
                    if (selected) {
                        Modifier.border(
                            width = 1.5.dp,
                            color = MaterialTheme.colorScheme.primary,
                            shape = RoundedCornerShape(13.dp)
                        )
                    } else {
                        Modifier
                    }
                ),
            contentAlignment = Alignment.Center
        ) {
            // 选中态只加主色边框。
            Text(
                text = "字",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 23.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily
            )
        }
        Spacer(modifier = Modifier.width(13.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = option.displayName,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fontFamily
            )
            Spacer(modifier = Modifier.height(3.dp))
            // The description is cut to one line.
            Text(
                text = option.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontFamily = fontFamily,
                maxLines = 1
            )
        }
        Spacer(modifier = Modifier.width(10.dp))
        // selected is checked first, so a member font that is still in use shows the check even
        // when locked, for example after membership has lapsed. Rows that are neither selected nor
        // locked show no trailing mark.
        when {
            selected -> Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center
            ) {
                // 选中结果显示主色圆底对勾。
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "正在使用",
                    modifier = Modifier.size(15.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
            locked -> Row(verticalAlignment = Alignment.CenterVertically) {
                // 未解锁的会员字体显示锁图标和会员徽标。
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = "会员专属",
                    modifier = Modifier.size(15.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.55f)
                )
                Spacer(modifier = Modifier.width(6.dp))
                // The badge click is passed through to ProNameBadge, which here is separate from
                // the row's own onClick.
                ProNameBadge(
                    size = 14.dp,
                    onClick = onProBadgeClick,
                )
            }
        }
    }
}

/**
 * The 75 dp start inset equals the row's 16 dp padding plus the 46 dp tile plus the 13 dp spacer,
 * so the line starts under the name text. The 16 dp end inset matches the row padding.
 */
@Composable
internal fun FontOptionDivider() {
    // 分隔线左侧让出图标列的宽度。
    HorizontalDivider(
        modifier = Modifier.padding(start = 75.dp, end = 16.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.55f)
    )
}
