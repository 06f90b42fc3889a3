/*
 * Builds the shared frame for settings pages. SettingsPageFrame reads the app theme mode to pick
 * one page colour, which the top bar and the Scaffold both use, then hands the caller's content to
 * a single scrolling column. Eyebrow, ProFeatureNotice and StatusNote are small text blocks that a
 * page places inside that column. The frame keeps no state of its own besides the scroll position,
 * and leaves through the onNavigateBack callback after a haptic tick.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Frame of the data settings pages (default audience, export): a top bar with the back arrow and
 * one scrolling column that holds the page's content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsPageFrame(
    title: String,
    onNavigateBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Read here because the back button's onClick runs outside composition, where
    // CompositionLocals cannot be read.
    val haptic = LocalHapticFeedback.current
    // SYSTEM follows the device setting, while DARK and LIGHT force the result whatever the device
    // says.
    val darkThemeEnabled = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
    }
    // In dark mode the page takes the colour scheme background; in light mode it takes a fixed
    // colour. Giving the top bar the same value keeps the bar and the body as one surface.
    val pageBackground = if (darkThemeEnabled) MaterialTheme.colorScheme.background else Color(0xFFEFEFEF)
    // In the column modifier, the Scaffold padding comes before verticalScroll, so the top bar
    // inset stays outside the scrolling area. Navigation bar and IME padding come after it, so the
    // last controls can scroll clear of the system bar and the keyboard. The 16dp spacedBy sets
    // the gap between every pair of content children.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(title, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei) },
                navigationIcon = {
                    IconButton(onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onNavigateBack()
                    }) {
                        // The content description is the text screen readers announce for this
                        // button.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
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
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content
        )
    }
}

/** Small accent line above a page's headline. */
@Composable
internal fun Eyebrow(text: String) {
    // Primary colour at 13sp, so it reads as a label above the headline rather than as body text.
    Text(
        text,
        color = MaterialTheme.colorScheme.primary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = wqyMicrohei
    )
}

/** Tells a non-Pro user what the page offers, with the way to the membership page. */
@Composable
internal fun ProFeatureNotice(text: String, onUpgrade: () -> Unit) {
    // The fill is the primary colour at 8% alpha, a light tint of the theme colour. It follows any
    // theme colour change without needing its own value.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
    ) {
        // The end padding is smaller than the start padding because the TextButton already carries
        // its own inner padding.
        Row(
            modifier = Modifier.padding(start = 16.dp, end = 8.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text all the width the button leaves, so long notices wrap
            // instead of pushing the button off the row.
            Text(
                text,
                modifier = Modifier.weight(1f),
                fontSize = 13.sp,
                lineHeight = 20.sp,
                fontFamily = wqyMicrohei
            )
            // The button only calls onUpgrade; where it leads is decided by the caller.
            TextButton(onClick = onUpgrade) {
                Text("开通 PRO", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
            }
        }
    }
}

/** A status line under the controls; errors take the error colour. */
@Composable
internal fun StatusNote(text: String, isError: Boolean) {
    // Only the colour depends on isError; size, line height and font match ProFeatureNotice, so
    // both blocks line up in one column.
    Text(
        text,
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        fontFamily = wqyMicrohei
    )
}
