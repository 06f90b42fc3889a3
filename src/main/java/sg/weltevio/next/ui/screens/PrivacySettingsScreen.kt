package sg.weltevio.next.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.ThemeStore
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.components.SettingsGroup
import sg.weltevio.next.ui.theme.wqyMicrohei

/** Choices for the visible-diary limits; -1 means no limit and is saved as null. */
private val VisibleDiaryCountOptions = listOf(-1, 0, 3, 5, 10, 20, 50)

/**
 * 隐私设置：好友与陌生人可见篇数（改动后顶栏出现保存），以及黑名单入口。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivacySettingsScreen(
    authRepository: AuthRepository,
    onBack: () -> Unit,
    onOpenBlocks: () -> Unit,
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val userState = authRepository.currentUser.collectAsState(initial = authRepository.getCachedCurrentUser())
    // A stored null limit is edited as -1.
    val friendLimitState = remember { mutableStateOf(-1) }
    val strangerLimitState = remember { mutableStateOf(-1) }
    val showFriendSheetState = remember { mutableStateOf(false) }
    val showStrangerSheetState = remember { mutableStateOf(false) }
    val isSavingState = remember { mutableStateOf(false) }
    LaunchedEffect(userState.value) {
        friendLimitState.value = userState.value?.friendVisibleDiaryCount ?: -1
        strangerLimitState.value = userState.value?.strangerVisibleDiaryCount ?: -1
    }
    val darkThemeEnabled = when (ThemeStore.appThemeMode.value) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.DARK -> true
        AppThemeMode.LIGHT -> false
    }
    val pageBackground = if (darkThemeEnabled) MaterialTheme.colorScheme.background else Color(0xFFEFEFEF)

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("隐私设置", fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei) },
                navigationIcon = {
                    IconButton(onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onBack()
                    }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                    }
                },
                actions = {
                    TopBarActions(
                        haptic, scope, userState, friendLimitState, strangerLimitState,
                        authRepository, context, onBack, isSavingState,
                    )(this)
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
        ) {
            SettingsGroup(title = "动态可见范围") {
                SettingsGroupItems(
                    friendLimitState, showFriendSheetState, strangerLimitState, showStrangerSheetState,
                )(this)
            }
            SettingsGroup(title = "互动") {
                BlockListItem(onOpenBlocks)(this)
            }
        }
    }

    if (showFriendSheetState.value) {
        ModalBottomSheet(onDismissRequest = { showFriendSheetState.value = false }) {
            FriendCountSheetContent(VisibleDiaryCountOptions, friendLimitState, showFriendSheetState)
        }
    }
    if (showStrangerSheetState.value) {
        ModalBottomSheet(onDismissRequest = { showStrangerSheetState.value = false }) {
            StrangerCountSheetContent(VisibleDiaryCountOptions, strangerLimitState, showStrangerSheetState)
        }
    }
}

/**
 * Label for a visible-diary limit: -1 is no limit, 0 hides every diary from that group (for
 * strangers that leaves friends only), any other count is the most recent diaries.
 */
internal fun getLabel(count: Int, isStranger: Boolean = false): String = when {
    count < 0 -> "不限"
    count == 0 -> if (isStranger) "仅好友可见" else "仅自己可见"
    else -> "最近 $count 篇"
}

/** One choice in a limit sheet; the selected one carries a check mark. */
@Composable
internal fun VisibilityOptionItem(
    label: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = 15.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            fontFamily = wqyMicrohei,
        )
        if (isSelected) {
            Icon(
                Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
