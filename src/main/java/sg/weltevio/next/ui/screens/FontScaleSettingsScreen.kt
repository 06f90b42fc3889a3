/*
 * Shows the font-size settings page. It reads the current scale, font option and theme mode from
 * ThemeStore while composing, draws a preview card, and lists one clickable row for each
 * AppFontScale entry. Tapping a row sends that scale to ThemeStore.updateFontScale. The screen
 * keeps no local state, so the tick and the preview name change only when ThemeStore's values
 * change and the screen is composed again. The back button and each size row give a long-press
 * haptic before acting.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.local.AppFontScale
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.ui.theme.fontFamilyFor
import sg.weltevio.next.ui.theme.wqyMicrohei

// 字号缩放页：预览卡片 + 四档字号，选中即写入 ThemeStore。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FontScaleSettingsScreen(onNavigateBack: () -> Unit) {
    // The haptic handle is read here during composition, because the onClick lambdas below are not
    // composable and cannot read a CompositionLocal themselves.
    val haptic = LocalHapticFeedback.current
    // These reads choose which row is ticked and which font and name the preview card uses.
    val currentScale = ThemeStore.appFontScale.value
    val currentOption = ThemeStore.appFontOption.value
    // Same page background rule as the font page.
    val darkThemeEnabled = when (ThemeStore.appThemeMode.value) {
        // SYSTEM follows the device setting; DARK and LIGHT force the choice whatever the device
        // uses.
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
    }
    // In dark mode the theme background is used; otherwise it is a fixed colour. The same value is
    // given to the top bar and the Scaffold so they look like one surface.
    val pageBackground = if (darkThemeEnabled) MaterialTheme.colorScheme.background else Color(0xFFEFEFEF)

    // windowInsets = WindowInsets(0) stops the top bar adding its own system-bar padding.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = ComposableSingletons_FontScaleSettingsScreenKt.lambda_1,
                navigationIcon = {
                    IconButton(
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            onNavigateBack()
                        },
                        content = ComposableSingletons_FontScaleSettingsScreenKt.lambda_2,
                    )
                },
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
            // The preview is drawn in the chosen font; the theme applies the scale to it.
            FontPreviewCard(
                name = "${currentOption.displayName} · ${currentScale.displayName}",
                fontFamily = fontFamilyFor(currentOption)
            )
            FontSectionTitle(title = "字号")
            FontOptionsCard {
                // Entries are listed in their declaration order, and a divider goes before every
                // row except the first, so n scales give n − 1 dividers.
                AppFontScale.entries.forEachIndexed { index, scale ->
                    if (index > 0) FontOptionDivider()
                    // A tap only writes to ThemeStore; the tick moves when currentScale is read
                    // again on the next composition.
                    FontScaleRow(
                        scale = scale,
                        selected = scale == currentScale,
                        onClick = {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            ThemeStore.updateFontScale(scale)
                        }
                    )
                }
            }
        }
    }
}

/**
 * One row in the size list: the scale's name, its percentage underneath, and a filled tick circle
 * at the end when it is the scale in use.
 */
@Composable
private fun FontScaleRow(
    scale: AppFontScale,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width left over, which pushes the tick to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = scale.displayName,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = wqyMicrohei
            )
            Spacer(modifier = Modifier.height(3.dp))
            // toInt() truncates toward zero, so a multiplier of 1.25 shows "125%" and 0.875 shows
            // "87%".
            Text(
                text = "${(scale.multiplier * 100).toInt()}%",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                fontFamily = wqyMicrohei
            )
        }
        // Rows that are not selected draw nothing at the end.
        if (selected) {
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary),
                contentAlignment = Alignment.Center
            ) {
                // The description lets screen readers announce which row is in use, since the tick
                // alone is only visual.
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = "正在使用",
                    modifier = Modifier.size(15.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
    }
}
