/*
 * Lets the user pick the app's primary colour from ThemeStore presets, from a hex field open only
 * to members, or from recently applied custom colours. Every choice goes through applyColor. It
 * writes ThemeStore first, then sends the id to the server through AuthRepository in a coroutine,
 * and shows a toast only on failure. previewColor is the local state shared by the preview card,
 * the hex field and the custom apply button. While the screen is shown, it sets the system bar
 * overrides in ThemeStore and leaves their cleanup to ThemeOverrideDisposable.
 */
package sg.weltevio.next.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.theme.themeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 主题色页：预览、预设色、会员自定义色与最近使用的自定义色。选中即写入 ThemeStore，再同步到服务端。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun ThemeColorSettingsScreen(
    authRepository: AuthRepository,
    onNavigateBack: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // The cached user seeds the state, so members do not see the locked card flash before the flow
    // emits.
    val user by authRepository.currentUser.collectAsState(initial = authRepository.getCachedCurrentUser())
    // A missing user counts as a non-member, so the custom colour stays locked.
    val isPro = user?.isPro == true
    // Remembered without keys, so the preset list is built once per entry into composition.
    val presets = remember {
        ThemeStore.availableThemeColors().map { (id, color) -> ThemeColorPreset(id, color) }
    }
    // Compared by id against each preset and against the custom id below, to mark what is in use.
    val selectedColorId = ThemeStore.getEffectiveColorId()
    val currentColor = ThemeStore.appPrimaryColor.value
    // Recently applied custom colour ids, shown as the swatch row at the end of the members' card.
    val savedColors = ThemeStore.savedCustomColorIds.value
    // The custom colour being edited; it is shown in the preview before it is applied.
    var previewColor by remember { mutableStateOf(currentColor) }
    // The colour's ARGB value with the alpha byte masked off, as six upper-case hex digits. For
    // example 0xFF3366CC gives 3366CC, and zero padding keeps 0xFF0000FF as 0000FF. Like
    // previewColor, it is remembered without keys, so it keeps the value it had on first
    // composition.
    var customHex by remember {
        mutableStateOf(String.format("%06X", currentColor.toArgb() and 0x00FFFFFF))
    }
    // The same theme mode resolution as SettingsPageFrame, so this page's background matches the
    // other settings pages.
    val darkThemeEnabled = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
    }
    val pageBackground = if (darkThemeEnabled) MaterialTheme.colorScheme.background else Color(0xFFEFEFEF)

    // The bars take the page colour while this page shows; ThemeOverrideDisposable clears them.
    DisposableEffect(pageBackground, darkThemeEnabled) {
        // When either key changes, the previous effect is disposed before this block runs again.
        // The overrides therefore always track the current background.
        ThemeStore.systemBarColorOverride.value = pageBackground
        ThemeStore.navigationBarColorOverride.value = pageBackground
        // Light status bars, meaning dark icons, are requested only while the page itself is
        // light.
        ThemeStore.lightStatusBarsOverride.value = !darkThemeEnabled
        ThemeOverrideDisposable()
    }

    // Applied locally first, so the app changes at once; the server copy follows.
    fun applyColor(colorId: String) {
        // Called only from click handlers, so the haptic instance captured during composition is
        // the one used.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The colour is resolved from the id inside ThemeStore.
        ThemeStore.updateColorById(colorId)
        // The preview is read back from ThemeStore, so after an apply it shows the colour
        // ThemeStore actually resolved for the id.
        previewColor = ThemeStore.appPrimaryColor.value
        // Only custom ids go into the recent list; choosing a preset does not change savedColors.
        if (ThemeStore.isCustomColorId(colorId)) {
            ThemeStore.recordAppliedCustomColor(previewColor)
        }
        // The local change stays even if the sync fails. The coroutine belongs to the screen's
        // scope, so leaving the screen cancels a sync that is still running.
        scope.launch {
            authRepository.updateThemeColor(colorId, pickedByUser = true).onFailure {
                Toast.makeText(context, "主题色同步失败: ${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The top bar is given zero window insets, so it adds no status bar padding of its own.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("主题色", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei) },
                navigationIcon = { ThemeColorSettingsBackButtonContent(haptic, onNavigateBack)() },
                windowInsets = WindowInsets(0),
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = pageBackground)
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
            // 预览：主要按钮与次级按钮。
            val fill = themeFill(previewColor, false)
            // The preview uses previewColor rather than the applied colour, so a hex value being
            // typed shows here before it is applied.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                Row(
                    modifier = Modifier.padding(20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The primary sample is filled with fill.fill; the secondary sample below is
                    // outlined in the same colour.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .background(fill.fill)
                    ) { ThemeColorPreviewPrimaryContent(fill)() }
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(14.dp))
                            .border(1.dp, fill.fill, RoundedCornerShape(14.dp))
                    ) { ThemeColorPreviewSecondaryContent(fill.fill)() }
                }
            }

            // Presets are open to everyone, so this section has no membership check.
            FontSectionTitle(title = "预设颜色")
            FontOptionsCard {
                FlowRow(
                    modifier = Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Selection is an id match with the effective colour id, so a custom colour
                    // that happens to equal a preset's colour does not mark that preset.
                    presets.forEach { preset ->
                        SavedCustomColorOption(
                            modifier = Modifier.semantics {
                                // Screen readers announce the colour's display name from
                                // ThemeStore instead of saying nothing about a plain colour
                                // circle.
                                contentDescription = ThemeStore.themeColorDisplayName(preset.id)
                            },
                            color = preset.color,
                            selected = preset.id == selectedColorId,
                            onClick = { applyColor(preset.id) }
                        )
                    }
                }
            }

            // The PRO badge shows for members and non-members alike.
            FontSectionTitle(title = "自定义颜色", showProBadge = true)
            FontOptionsCard {
                // isPro is false both for non-members and while no user is known.
                if (!isPro) {
                    // 非会员：自定义色保持锁定，只能去了解会员。
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) pushes the unlock badge to the row's end.
                        Text(
                            text = "自定义任意颜色",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 14.sp,
                            fontFamily = wqyMicrohei
                        )
                        // The badge draws white text, so it sits on the preview fill.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(14.dp))
                                .background(fill.fill)
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The lambda is invoked with this RowScope as its receiver. Its
                            // callback opens the membership page with THEME_SETTINGS as the entry
                            // source.
                            LockedCustomColorCardContent {
                                ProActivity.open(context, MembershipEntrySource.THEME_SETTINGS)
                            }(this)
                        }
                    }
                } else {
                    // Derived from previewColor, so it follows each valid hex entry. Applying
                    // sends the previewed colour, not the raw text field.
                    val customId = ThemeStore.customColorId(previewColor)
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Each edit drops one leading '#', keeps at most six characters and
                        // upper-cases them. The preview changes only when the result is six
                        // characters long and parses in base 16. For example, "#3366cc" becomes
                        // 3366CC, which becomes Color(0xFF3366CC), while partial input such as
                        // "3366" leaves the last valid preview in place.
                        OutlinedTextField(
                            value = customHex,
                            onValueChange = { value ->
                                customHex = value.removePrefix("#").take(6).uppercase()
                                customHex.toLongOrNull(16)?.takeIf { customHex.length == 6 }?.let {
                                    // OR-ing in 0xFF000000 makes the entered colour fully opaque.
                                    previewColor = Color(0xFF000000 or it)
                                }
                            },
                            label = { Text("#RRGGBB", fontFamily = wqyMicrohei) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The button is disabled when the previewed colour is already the
                        // effective one, so re-applying the same custom id is not possible from
                        // here.
                        val inUse = selectedColorId == customId
                        OutlinedButton(
                            onClick = { applyColor(customId) },
                            enabled = !inUse,
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = fill.fill)
                        ) {
                            // The label is chosen from inUse, and is called with the button's
                            // RowScope as its receiver.
                            ProCustomColorCardTextContent(inUse)(this)
                        }
                        // The row is left out entirely when no custom colour has been applied yet.
                        if (savedColors.isNotEmpty()) {
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                // The key and content type helpers read from the same savedColors
                                // list as count, so every index has its own entry. Each item gets
                                // previewColor, and its callback runs applyColor with the chosen
                                // id.
                                items(
                                    count = savedColors.size,
                                    key = SavedColorItemKey({ it as Any }, savedColors),
                                    contentType = SavedColorItemContentType(SavedColorItemNoKey, savedColors),
                                ) { index ->
                                    SavedColorItemContent(savedColors, previewColor) { colorId ->
                                        applyColor(colorId)
                                    }(this, index)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 色块：选中时带主色描边与对勾。 */
@Composable
internal fun SavedCustomColorOption(
    modifier: Modifier = Modifier,
    color: Color,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so preset semantics attach to the whole swatch. Clip
    // comes before background and clickable, so both the fill and the touch ripple are round. The
    // border comes after the background, so the selection ring draws over the colour.
    Box(
        modifier = modifier
            .size(40.dp)
            .clip(CircleShape)
            .background(color)
            .then(
                if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                else Modifier
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The check mark is white whatever the swatch colour is; its description is what screen
        // readers say for the colour in use.
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = "正在使用",
                modifier = Modifier.size(18.dp),
                tint = Color.White
            )
        }
    }
}

/** Shared composable lambda instances used by the theme colour screen. */
internal object ComposableSingletonsThemeColorSettingsScreenKt {
    /** The back arrow; "返回" is what screen readers announce. */
    internal val lambda2: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
