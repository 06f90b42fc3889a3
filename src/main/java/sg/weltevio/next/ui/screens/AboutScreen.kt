/*
 * Builds the About screen: a scrolling column holding two rounded cards, one with the intro text
 * and one with the contact rows, plus a bottom sheet whose content depends on a shared activeSheet
 * state. The contact rows and the sheet content are handed the same activeSheet holder; within
 * this function only the sheet's onDismissRequest writes it, so any other opening or closing goes
 * through that holder. The rest of the file defines row, divider and sheet-item composables and
 * two Context helpers: openUrl toasts only when the launch fails, and copyToClipboard always
 * toasts.
 */
package sg.weltevio.next.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 关于页：简介、联系方式（官网、QQ 官群、小红书）。QQ 与小红书各自打开一个底部操作表。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Which action sheet is open, or null for none; remember keeps it across recompositions, and
    // it starts again at null when the screen re-enters composition.
    val activeSheet = remember { mutableStateOf<AboutActionSheet?>(null) }
    // Resolves the stored mode to a boolean: SYSTEM defers to the device setting, while the other
    // two force the result; e.g. DARK gives true even on a device set to light.
    val darkThemeEnabled = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
    }
    // Dark mode uses the theme background, and any other case a fixed colour literal; the cards
    // below use colorScheme.surface, so they can stand apart from this page colour.
    val pageBackground = if (darkThemeEnabled) MaterialTheme.colorScheme.background else Color(0xFFEFEFEF)

    // The top bar gets zero window insets, so it adds no status-bar padding of its own. The column
    // applies navigationBarsPadding after verticalScroll, so that inset becomes part of the
    // scrolled content and the last card can scroll above the navigation bar.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = aboutScreenTitle,
                navigationIcon = { AboutIconButton(haptic, onNavigateBack).Content() },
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
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                aboutScreenIntroText()
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                // A new AboutContactRows is built on each composition and drawn through its
                // Content(), with the Context and the activeSheet holder passed in.
                AboutContactRows(context, activeSheet).Content()
            }
        }
    }

    // MutableState.value cannot be smart-cast, so it is read into a local; this lets the null
    // check below narrow sheet for the when.
    val sheet = activeSheet.value
    if (sheet != null) {
        // Composed after the Scaffold, so it layers over the page. A drag or outside tap sets the
        // state to null, and the next recomposition drops the sheet.
        ModalBottomSheet(
            onDismissRequest = { activeSheet.value = null },
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            Column(modifier = Modifier.padding(bottom = 12.dp)) {
                // Each branch builds its content object and calls Content() with that object as
                // the receiver; both objects also get activeSheet.
                when (sheet) {
                    AboutActionSheet.QQ -> with(QqActionSheetContent(context, activeSheet)) { Content() }
                    AboutActionSheet.Xiaohongshu ->
                        with(XiaohongshuActionSheetContent(context, activeSheet)) { Content() }
                }
            }
        }
    }
}

/** One contact row: tinted icon, label, and the detail text at the end. */
@Composable
internal fun ContactRow(
    icon: ImageVector,
    iconTint: Color,
    label: String,
    detail: String,
    onClick: () -> Unit,
) {
    val haptic = LocalHapticFeedback.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Haptic feedback fires before the caller's action runs.
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                onClick()
            }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null description, screen readers skip the icon and the label text names the row.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = iconTint)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label all the width that the icon, spacer and detail leave over,
        // which pushes the detail to the end edge; a long label wraps instead of crowding the
        // detail out.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontFamily = wqyMicrohei
        )
        Text(
            text = detail,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            fontFamily = wqyMicrohei
        )
    }
}

@Composable
internal fun AboutDivider() {
    // The 46dp start inset equals the row's 16dp padding plus the 18dp icon plus the 12dp spacer,
    // so the line begins under the label text, not under the icon.
    HorizontalDivider(
        modifier = Modifier.padding(start = 46.dp, end = 16.dp),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    )
}

/** One action-sheet item: the label, with an optional smaller line under it. */
@Composable
internal fun ActionSheetItem(
    label: String,
    sublabel: String? = null,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = wqyMicrohei
        )
        // With a null sublabel the item shows just the one label line.
        if (sublabel != null) {
            Text(
                text = sublabel,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei
            )
        }
    }
}

@Composable
internal fun ActionSheetDivider() {
    // Unlike AboutDivider, this one has no inset and spans the full width.
    HorizontalDivider(
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
    )
}

/** Opens [url] in whatever app handles it; a device without one shows a toast. */
internal fun openUrl(context: Context, url: String) {
    // runCatching catches any exception startActivity throws, such as ActivityNotFoundException
    // when no app handles the URI, and turns it into the toast below.
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure {
        Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
    }
}

/** Puts [text] on the clipboard and shows [toast]. */
internal fun copyToClipboard(context: Context, text: String, toast: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip's label and content are both the copied text.
    clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
}
