/*
 * Builds the settings drawer and its two bottom sheets. AppDrawer reads theme, haptic and
 * home-mode state from ThemeStore and HomeModeStore and resolves dark or light colors. It then
 * builds AppDrawerContent with all state and callbacks and calls its Content(). The two sheets are
 * opened through MutableState objects that AppDrawer creates and passes down: a non-null
 * backgroundActionTarget shows the background sheet, and a true showThemeModeSheet shows the
 * appearance-mode picker. The row composables share the padding constants so icons, titles and
 * dividers line up, and checkForUpdate and updateDrawerMode call AuthRepository and report back
 * through callbacks, stores or toasts.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.AppFontOption
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.local.HomeModeStore
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.icons.AppIcon
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Horizontal inset used by the switch, click and background rows, and by the divider's end
 * padding.
 */
private val SettingsItemHorizontalPadding = 16.dp
private val SettingsLeadingIconSize = 16.dp
private val SettingsLeadingIconSpacing = 10.dp
/**
 * Start of a row's title text: 16dp inset + 16dp icon + 10dp gap = 42dp. SettingsDivider indents
 * by this, so dividers begin under the titles rather than under the icons, and changing any of the
 * three constants moves dividers and text together.
 */
private val SettingsTextStartPadding =
    SettingsItemHorizontalPadding + SettingsLeadingIconSize + SettingsLeadingIconSpacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppDrawer(
    scope: CoroutineScope,
    repository: AuthRepository,
    isLoggedIn: Boolean,
    socialEnabled: Boolean,
    youthModeEnabled: Boolean,
    homeBackgroundUrl: String?,
    profileBackgroundUrl: String?,
    isUploadingHomeBackground: Boolean,
    isUploadingProfileBackground: Boolean,
    onSelectHomeBackground: () -> Unit,
    onDeleteHomeBackground: () -> Unit,
    onSelectProfileBackground: () -> Unit,
    onDeleteProfileBackground: () -> Unit,
    onNavigateToThemeColors: () -> Unit,
    onNavigateToFonts: () -> Unit,
    onNavigateToAccountSecurity: () -> Unit,
    onNavigateToPrivacySettings: () -> Unit,
    onNavigateToPushSettings: () -> Unit,
    onNavigateToYouthMode: () -> Unit,
    onNavigateToKehuaImport: () -> Unit = {},
    onNavigateToDiaryTrash: () -> Unit = {},
    onNavigateToAbout: () -> Unit = {},
    onNavigateToHelp: () -> Unit = {},
    onNavigateToFeedback: () -> Unit = {},
    onNavigateToUpdate: () -> Unit = {},
    onClose: () -> Unit,
    onCheckUpdateFound: (CheckUpdateResponse) -> Unit
) {
    // These delegated reads observe the store state objects, so a change made on another screen,
    // such as a new font or theme color, recomposes the drawer with the new value.
    val appFontOption by ThemeStore.appFontOption
    val appThemeMode by ThemeStore.appThemeMode
    val appPrimaryColor by ThemeStore.appPrimaryColor
    // Read through .value rather than a delegate, so the display name is looked up again from the
    // selected id on each recomposition of AppDrawer.
    val themeColorName = ThemeStore.themeColorDisplayName(ThemeStore.selectedThemeColorId.value)
    val hapticEnabled by ThemeStore.hapticEnabled
    // Despite its name this holds the HapticFeedback handler; it is passed on as haptic.
    val view = LocalHapticFeedback.current

    val homeMode by HomeModeStore.homeMode
    val context = LocalContext.current

    // Shared by the content and the background sheet: a non-null target shows the sheet below, and
    // null hides it.
    val backgroundActionTarget = remember { mutableStateOf<BackgroundActionTarget?>(null) }
    // Hoisted outside the if below so one sheet state is kept across openings;
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val backgroundSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val showThemeModeSheet = remember { mutableStateOf(false) }
    // Owned here and passed down as MutableState, so the content can read and set it and the value
    // survives recompositions of the content.
    val isLoggingOut = remember { mutableStateOf(false) }

    // 决定当前实际使用深色还是浅色配色
    val isDrawerDark = when (appThemeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK   -> true
        AppThemeMode.LIGHT  -> false
    }

    // In dark mode the drawer background equals colorScheme.surface, the same color the
    // SettingsGroup cards use. In light mode a fixed color literal is used, so the cards and the
    // background differ.
    Surface(
        modifier       = Modifier.fillMaxSize(),
        color          = if (isDrawerDark) MaterialTheme.colorScheme.surface else Color(0xFFEFEFEF),
        tonalElevation = 0.dp
    ) {
        // The null background URLs become empty strings here. BackgroundSettingItem checks
        // isNullOrBlank, so it treats an empty string the same as unset.
        AppDrawerContent(
            haptic = view,
            onClose = onClose,
            isLoggedIn = isLoggedIn,
            socialEnabled = socialEnabled,
            onNavigateToThemeColors = onNavigateToThemeColors,
            fontOption = appFontOption,
            onNavigateToFonts = onNavigateToFonts,
            context = context,
            themeMode = appThemeMode,
            homeBackgroundUrl = homeBackgroundUrl.orEmpty(),
            isUploadingHomeBackground = isUploadingHomeBackground,
            profileBackgroundUrl = profileBackgroundUrl.orEmpty(),
            isUploadingProfileBackground = isUploadingProfileBackground,
            currentThemeColorName = themeColorName,
            currentPrimaryColor = appPrimaryColor,
            showThemeModeSheet = showThemeModeSheet,
            backgroundActionTarget = backgroundActionTarget,
            hapticEnabled = hapticEnabled,
            onNavigateToPushSettings = onNavigateToPushSettings,
            homeMode = homeMode,
            scope = scope,
            repository = repository,
            onNavigateToAccountSecurity = onNavigateToAccountSecurity,
            onNavigateToPrivacySettings = onNavigateToPrivacySettings,
            youthModeEnabled = youthModeEnabled,
            onNavigateToYouthMode = onNavigateToYouthMode,
            onNavigateToKehuaImport = onNavigateToKehuaImport,
            onNavigateToDiaryTrash = onNavigateToDiaryTrash,
            onNavigateToFeedback = onNavigateToFeedback,
            onNavigateToAbout = onNavigateToAbout,
            onNavigateToHelp = onNavigateToHelp,
            onNavigateToUpdate = onNavigateToUpdate,
            isLoggingOut = isLoggingOut,
            onCheckUpdateFound = onCheckUpdateFound
        ).Content()
    }

    // 背景设置 ModalBottomSheet
    if (backgroundActionTarget.value != null) {
        // Dismissing by swipe or by tapping the scrim clears the target, and the sheet leaves
        // composition on the next recomposition.
        ModalBottomSheet(
            onDismissRequest = { backgroundActionTarget.value = null },
            sheetState       = backgroundSheetState,
            containerColor   = MaterialTheme.colorScheme.surface
        ) {
            // Receives the target MutableState itself rather than its value, so it can both read
            // which background was chosen and reset it.
            AppDrawerBottomSheetContent(
                haptic = view,
                onSelectHomeBackground = onSelectHomeBackground,
                onSelectProfileBackground = onSelectProfileBackground,
                onDeleteHomeBackground = onDeleteHomeBackground,
                onDeleteProfileBackground = onDeleteProfileBackground,
                backgroundActionTarget = backgroundActionTarget
            )
        }
    }

    // 外观模式 ModalBottomSheet
    if (showThemeModeSheet.value) {
        // This sheet state is remembered inside the if. It is dropped when the sheet closes, and
        // each opening gets a fresh one, unlike the hoisted background sheet state.
        ModalBottomSheet(
            onDismissRequest = { showThemeModeSheet.value = false },
            sheetState       = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor   = MaterialTheme.colorScheme.surface
        ) {
            // Each option writes its mode to ThemeStore, then closes the sheet. Because
            // appThemeMode is read from the store above, the check mark and isDrawerDark follow on
            // the next recomposition.
            Column(modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                // 跟随系统
                ThemeModeSheetItem(
                    title    = "跟随系统",
                    selected = appThemeMode == AppThemeMode.SYSTEM,
                    onClick  = { ThemeStore.updateThemeMode(AppThemeMode.SYSTEM); showThemeModeSheet.value = false }
                )
                // 浅色
                ThemeModeSheetItem(
                    title    = "浅色",
                    selected = appThemeMode == AppThemeMode.LIGHT,
                    onClick  = { ThemeStore.updateThemeMode(AppThemeMode.LIGHT); showThemeModeSheet.value = false }
                )
                // 深色
                ThemeModeSheetItem(
                    title    = "暗黑",
                    selected = appThemeMode == AppThemeMode.DARK,
                    onClick  = { ThemeStore.updateThemeMode(AppThemeMode.DARK); showThemeModeSheet.value = false }
                )
                // Cancel only closes the sheet; the stored mode is left unchanged.
                ListItem(
                    headlineContent = { Text("取消") },
                    modifier = Modifier.clickable {
                        view.performHapticFeedback(HapticFeedbackType.LongPress)
                        showThemeModeSheet.value = false
                    }
                )
            }
        }
    }
}

/** 外观与个性化：主题色、字体、外观模式、首页与主页背景 */
@Composable
internal fun ColumnScope.AppearanceItems(
    onNavigateToThemeColors: () -> Unit,
    fontOption: AppFontOption,
    onNavigateToFonts: () -> Unit,
    context: Context,
    themeMode: AppThemeMode,
    homeBackgroundUrl: String,
    isUploadingHomeBackground: Boolean,
    profileBackgroundUrl: String,
    isUploadingProfileBackground: Boolean,
    currentThemeColorName: String,
    currentPrimaryColor: Color,
    showThemeModeSheet: MutableState<Boolean>,
    backgroundActionTarget: MutableState<BackgroundActionTarget?>
) {
    // The swatch redraws from currentPrimaryColor, so the trailing preview follows color changes
    // made on the theme color screen.
    SettingsClickItem(
        title    = "主题色",
        icon     = LucidIcon.Theme,
        subtitle = currentThemeColorName,
        trailing = { ThemeColorDoubleRingSwatch(currentPrimaryColor, 16.dp) },
        onClick  = onNavigateToThemeColors
    )
    SettingsDivider()
    // The subtitle comes from the fontOption that AppDrawer reads from ThemeStore.appFontOption,
    // so it follows font changes made on the fonts screen.
    SettingsClickItem(
        title    = "字体",
        icon     = LucidIcon.Font,
        subtitle = fontOption.displayName,
        onClick  = onNavigateToFonts
    )
    SettingsDivider()
    // Tapping only sets showThemeModeSheet; AppDrawer observes that same state and shows the
    // picker. The when is an expression, so it must cover every AppThemeMode, and its labels match
    // the titles in the sheet.
    SettingsClickItem(
        title    = "外观模式",
        icon     = LucidIcon.Moon,
        subtitle = when (themeMode) {
            AppThemeMode.SYSTEM -> "跟随系统"
            AppThemeMode.LIGHT  -> "浅色"
            AppThemeMode.DARK   -> "暗黑"
        },
        onClick  = { showThemeModeSheet.value = true }
    )
    SettingsDivider()
    // enabled receives the uploading flag. While an upload runs, the row shows a spinner over the
    // thumbnail and ignores taps, so no second selection starts from here. A tap sets the target
    // to HOME, which opens the background sheet in AppDrawer.
    BackgroundSettingItem(
        title    = "首页背景",
        icon     = LucidIcon.Home,
        imageUrl = homeBackgroundUrl,
        enabled  = isUploadingHomeBackground,
        onClick  = { backgroundActionTarget.value = BackgroundActionTarget.HOME }
    )
    SettingsDivider()
    // Same flow as the home row, with PROFILE as the target and the profile upload flag.
    BackgroundSettingItem(
        title    = "主页背景",
        icon     = LucidIcon.Profile,
        imageUrl = profileBackgroundUrl,
        enabled  = isUploadingProfileBackground,
        onClick  = { backgroundActionTarget.value = BackgroundActionTarget.PROFILE }
    )
}

/** 交互与通知：触感反馈开关、推送设置 */
@Composable
internal fun ColumnScope.InteractionItems(
    hapticEnabled: Boolean,
    haptic: HapticFeedback,
    onNavigateToPushSettings: () -> Unit
) {
    // The switch shows the hapticEnabled value passed in by the caller and writes changes straight
    // to ThemeStore. The new value returns through the store state on recomposition.
    SettingsSwitchItem(
        title           = "触感反馈",
        icon            = LucidIcon.Haptic,
        checked         = hapticEnabled,
        onCheckedChange = { ThemeStore.updateHapticEnabled(it) }
    )
    SettingsDivider()
    SettingsClickItem(
        title   = "推送设置",
        icon    = LucidIcon.Bell,
        onClick = onNavigateToPushSettings
    )
}

/**
 * Manual update check. A response without an update (or none at all) gives a "已是最新版本" toast
 * and no callback. [setChecking] is true while the request runs.
 */
internal suspend fun checkForUpdate(
    repository: AuthRepository,
    version: String,
    setChecking: (Boolean) -> Unit,
    onCheckUpdateFound: (CheckUpdateResponse) -> Unit,
    context: Context
) {
    // Set before the request so the caller can show a busy state for the whole call.
    setChecking(true)
    try {
        // Sends the current version with manual = true. On success, a null response and a response
        // with hasUpdate false both end in the up-to-date toast; only hasUpdate true reaches
        // onCheckUpdateFound. A failed result shows the failure toast instead.
        repository.checkUpdate(version, manual = true)
            .onSuccess { response ->
                if (response != null && response.hasUpdate) {
                    onCheckUpdateFound(response)
                } else {
                    Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show()
                }
            }
            .onFailure { Toast.makeText(context, "检查更新失败", Toast.LENGTH_SHORT).show() }
    } finally {
        // Placed in finally so the flag is cleared even if the request throws or the coroutine is
        // cancelled; otherwise the busy state would stay on.
        setChecking(false)
    }
}

/** Saves the home mode on the server and, once accepted, locally; a failure shows a toast. */
internal suspend fun updateDrawerMode(
    repository: AuthRepository,
    mode: HomeMode,
    context: Context
) {
    // HomeModeStore is written only after the server accepts the mode. On failure the store keeps
    // the previous mode and never holds a value the server rejected.
    repository.updateHomeMode(mode)
        .onSuccess { HomeModeStore.updateHomeMode(mode) }
        .onFailure { Toast.makeText(context, "切换失败，请重试", Toast.LENGTH_SHORT).show() }
}

/** The drawer's back arrow. */
@Composable
internal fun AppDrawerIcon() {
    AppDrawerSingletons.backIcon()
}

/**
 * Shows the in-progress wording while isCheckingUpdate is true; this is the same kind of flag
 * checkForUpdate reports through setChecking.
 */
@Composable
internal fun AppDrawerCheckUpdateLabel(isCheckingUpdate: Boolean) {
    Text(
        text = if (isCheckingUpdate) "检查中…" else "检查更新",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = wqyMicrohei,
        style = MaterialTheme.typography.bodySmall
    )
}

/** Settings 分组卡片 */
@Composable
fun SettingsGroup(
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // Resolves dark or light the same way AppDrawer does; here it only picks the group title
    // color.
    val appThemeMode by ThemeStore.appThemeMode
    val isLocalDark = when (appThemeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK   -> true
        AppThemeMode.LIGHT  -> false
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null title leaves out the label, so the card follows directly after the 12dp top
        // padding.
        if (title != null) {
            Text(
                text     = title,
                modifier = Modifier.padding(start = 24.dp, bottom = 6.dp),
                style    = MaterialTheme.typography.labelMedium,
                color = if (isLocalDark) Color.Gray else Color(0xFF999999),
                fontSize = 12.sp,
                fontFamily = wqyMicrohei
            )
        }
        // The card is inset 12dp on each side, with 12dp corners and no elevation. The title's
        // 24dp start padding puts it 12dp inside the card's left edge.
        Surface(
            modifier       = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            shape          = RoundedCornerShape(12.dp),
            color          = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation= 0.dp
        ) {
            // Children stack with no spacing between them; rows bring their own padding, and
            // SettingsDivider provides the separators.
            Column(
                verticalArrangement   = Arrangement.Top,
                horizontalAlignment   = Alignment.Start,
                content           = content
            )
        }
    }
}

@Composable
fun SettingsDivider() {
    // Runs from 42dp (SettingsTextStartPadding) to 16dp before the right edge, so it spans the
    // text column of the rows. A 0.5dp line at 5% onSurface alpha stays faint in both schemes.
    HorizontalDivider(
        modifier  = Modifier.padding(start = SettingsTextStartPadding, end = SettingsItemHorizontalPadding),
        thickness = 0.5.dp,
        color     = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f)
    )
}

@Composable
private fun SettingsLeadingIcon(
    vector: ImageVector,
    tint: Color = MaterialTheme.colorScheme.onSurface
) {
    // Decorative, so contentDescription is null and the row title carries the meaning. The size
    // comes from SettingsLeadingIconSize, the same constant counted into SettingsTextStartPadding.
    AppIcon(
        imageVector = vector,
        contentDescription = null,
        modifier = Modifier.size(SettingsLeadingIconSize),
        tint = tint,
        strokeWidth = 1.6f
    )
}

/** 双圈色块：外圈 [color]、白色间隔、内圈 [color]，大小随 [size] 变化 */
@Composable
private fun ThemeColorDoubleRingSwatch(color: Color, size: Dp) {
    // Three concentric circles, each painted over the last. For size 16dp: r = 8dp; the white
    // circle has radius 6.5dp, leaving a 1.5dp outer ring; the inner disc has radius 5dp, leaving
    // a 1.5dp white gap.
    Canvas(modifier = Modifier.size(size)) {
        // this.size is the DrawScope's pixel Size, not the Dp parameter of the same name.
        // minDimension keeps the circles round if the area is not square.
        val r = this.size.minDimension / 2f
        drawCircle(color = color, radius = r, center = center)
        drawCircle(
            color = Color.White,
            radius = r - 1.5.dp.toPx(),
            center = center
        )
        drawCircle(color = color, radius = r - 3.dp.toPx(), center = center)
    }
}

@Composable
fun SettingsSwitchItem(
    title: String,
    icon: ImageVector,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    trailing: (@Composable () -> Unit)? = null
) {
    val appThemeMode by ThemeStore.appThemeMode
    // The same light/dark resolution written as an if; it is used only for the unchecked track
    // color.
    val isLocalDark = if (appThemeMode == AppThemeMode.SYSTEM) isSystemInDarkTheme() else appThemeMode == AppThemeMode.DARK
    val view = LocalHapticFeedback.current
    // Tapping anywhere in the 44dp row calls onCheckedChange(!checked). The item keeps no state of
    // its own, so the caller must feed the new value back through checked.
    Row(
        modifier              = Modifier.fillMaxWidth().height(44.dp)
            .clickable {
                view.performHapticFeedback(HapticFeedbackType.LongPress)
                onCheckedChange(!checked)
            }
            .padding(horizontal = SettingsItemHorizontalPadding),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            SettingsLeadingIcon(icon)
            Spacer(Modifier.width(SettingsLeadingIconSpacing))
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontFamily = wqyMicrohei
            )
            // Optional extra content sits right after the title, inside the weighted part, not at
            // the row's end where the switch is.
            if (trailing != null) {
                Spacer(Modifier.width(4.dp))
                trailing()
            }
        }
        // The Switch reports its own toggles as well, so the row click and the thumb both reach
        // onCheckedChange. scale(0.7f) shrinks only the drawing; the switch still occupies its
        // full layout size.
        Switch(
            checked         = checked,
            onCheckedChange = {
                view.performHapticFeedback(HapticFeedbackType.LongPress)
                onCheckedChange(it)
            },
            modifier        = Modifier.scale(0.7f),
            colors          = SwitchDefaults.colors(
                checkedThumbColor    = Color.White,
                checkedTrackColor    = appThemeFill().fill,
                uncheckedThumbColor  = Color.White,
                uncheckedTrackColor  = if (isLocalDark) Color(0xFF333333) else Color(0xFFE5E5E5),
                uncheckedBorderColor = Color.Transparent
            )
        )
    }
}

@Composable
fun SettingsClickItem(
    title: String,
    icon: ImageVector,
    subtitle: String? = null,
    textColor: Color = Color.Unspecified,
    trailing: (@Composable () -> Unit)? = null,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Color.Unspecified is the default and means onSurface. Any other textColor tints both the
    // title and the leading icon.
    val resolvedColor = if (textColor == Color.Unspecified) MaterialTheme.colorScheme.onSurface else textColor
    val view = LocalHapticFeedback.current
    // With enabled false the row ignores taps and plays no haptic feedback; its look does not
    // change.
    Row(
        modifier              = Modifier.fillMaxWidth()
            .clickable(enabled = enabled) { 
                view.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick() 
            }
            .padding(horizontal = SettingsItemHorizontalPadding, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            SettingsLeadingIcon(icon, resolvedColor)
            Spacer(Modifier.width(SettingsLeadingIconSpacing))
            Text(
                text     = title,
                style    = MaterialTheme.typography.bodyLarge,
                color    = resolvedColor,
                fontSize = 15.sp,
                fontFamily = wqyMicrohei
            )
        }
        // The trailing cluster and its chevron appear only when there is a subtitle or a trailing
        // slot; a row with neither has no arrow.
        if (subtitle != null || trailing != null) {
            // Subtitle and chevron share this dimmed color. The chevron dims further, to 0.62 ×
            // 0.7 ≈ 0.43 alpha.
            val subColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.62f)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                if (trailing != null) {
                    trailing()
                }
                if (subtitle != null) {
                    // The 8dp gap is added only when both parts exist, for example the theme color
                    // swatch followed by the color name.
                    if (trailing != null) Spacer(Modifier.width(8.dp))
                    Text(
                        text = subtitle,
                        style    = MaterialTheme.typography.bodyMedium,
                        color    = subColor,
                        fontSize = 14.sp,
                        fontFamily = wqyMicrohei
                    )
                }
                Spacer(Modifier.width(4.dp))
                Icon(
                    imageVector        = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier           = Modifier.size(16.dp),
                    tint               = subColor.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/** [enabled] 为 true 时表示正在处理，显示加载遮罩并禁止点击 */
@Composable
private fun BackgroundSettingItem(
    title: String,
    icon: ImageVector,
    imageUrl: String?,
    enabled: Boolean,
    onClick: () -> Unit
) {
    val context = LocalContext.current
    val appThemeMode by ThemeStore.appThemeMode
    val isLocalDark = when (appThemeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK   -> true
        AppThemeMode.LIGHT  -> false
    }
    // Placeholder fill behind the thumbnail, visible when no image is set or before the image has
    // loaded.
    val bgColor = if (isLocalDark) Color(0xFF2A2A2A) else Color(0xFFEDEDED)
    val view = LocalHapticFeedback.current

    // Clickable only while enabled is false, meaning nothing is being processed.
    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .clickable(enabled = !enabled) {
                view.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick()
            }
            .padding(horizontal = SettingsItemHorizontalPadding, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            SettingsLeadingIcon(icon)
            Spacer(Modifier.width(SettingsLeadingIconSpacing))
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 15.sp,
                fontFamily = wqyMicrohei
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // A fixed 48×30dp thumbnail. clip comes before background, so the fill gets the
            // rounded 4dp corners too.
            Box(
                modifier         = Modifier
                    .size(width = 48.dp, height = 30.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(bgColor),
                contentAlignment = Alignment.TopStart
            ) {
                // Blank counts as unset as well as null, which covers the empty strings AppDrawer
                // substitutes for null URLs.
                if (!imageUrl.isNullOrBlank()) {
                    // Crop fills the whole thumbnail by trimming image edges instead of
                    // letterboxing; crossfade fades the image in once it has loaded.
                    AsyncImage(
                        model = ImageRequest.Builder(context).data(imageUrl).crossfade(true).build(),
                        contentDescription = title,
                        contentScale = ContentScale.Crop,
                        modifier     = Modifier.fillMaxSize()
                    )
                } else {
                    Text(
                        text     = "未设置",
                        color    = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                        fontSize = 9.sp,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }
                // Drawn after the image or placeholder, so within the Box it sits on top as a 20%
                // black overlay with a small spinner.
                if (enabled) {
                    Box(
                        modifier           = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)),
                        contentAlignment   = Alignment.Center
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = Color.White, strokeWidth = 1.5.dp)
                    }
                }
            }

            Spacer(Modifier.width(4.dp))
            Icon(
                imageVector        = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                modifier           = Modifier.size(16.dp),
                tint               = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f)
            )
        }
    }
}

@Composable
private fun ThemeModeSheetItem(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    val view = LocalHapticFeedback.current
    // The selected mode is marked in two ways: a bold title and a check tinted with the theme
    // fill. Unselected rows leave the trailing slot empty.
    ListItem(
        headlineContent = {
            Text(
                text       = title,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                fontFamily = wqyMicrohei
            )
        },
        trailingContent = {
            if (selected) {
                Icon(Icons.Filled.Check, contentDescription = null, tint = appThemeFill().fill)
            }
        },
        modifier = Modifier.clickable {
            view.performHapticFeedback(HapticFeedbackType.LongPress)
            onClick()
        }
    )
}
