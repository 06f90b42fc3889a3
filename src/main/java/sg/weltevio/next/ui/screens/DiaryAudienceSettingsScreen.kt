package sg.weltevio.next.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.domain.model.DiaryAudience
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 默认可见范围：为新动态选一个默认范围（会员功能）。读取与保存都绑定当前账号。
 */
@Composable
fun DiaryAudienceSettingsScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as NextApplication
    val scope = rememberCoroutineScope()
    val user by app.authRepository.currentUser.collectAsState(initial = app.authRepository.getCachedCurrentUser())
    val isPro = user?.isPro == true
    // The account this page was opened for; loads and saves fail once another account signs in.
    val owner = remember { app.authRepository.getCachedCurrentUser()?.oid }
    val busyState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }
    val errorState = remember { mutableStateOf(false) }
    val audienceState = remember { mutableStateOf(app.diaryRepository.cachedDefaultAudience() ?: DiaryAudience.allOpen()) }
    val customState = remember { mutableStateOf(false) }
    // Controls stay disabled until the stored default has loaded.
    val loadedState = remember { mutableStateOf(false) }

    suspend fun load() {
        busyState.value = true
        messageState.value = null
        app.diaryRepository.loadDefaultAudience(owner)
            .onSuccess { audience ->
                val loaded = audience ?: DiaryAudience.allOpen()
                audienceState.value = loaded
                customState.value = !loaded.isAllOpen && !loaded.isAllClosed
                loadedState.value = true
                errorState.value = false
            }
            .onFailure {
                messageState.value = it.message ?: "加载失败，请重试"
                errorState.value = true
            }
        busyState.value = false
    }

    LaunchedEffect(Unit) { load() }

    SettingsPageFrame(title = "默认可见范围", onNavigateBack = onNavigateBack) {
        DiaryAudiencePageColumnContent(
            isPro = isPro,
            onUpgrade = { ProActivity.open(context, MembershipEntrySource.FEATURE_PAYWALL) },
            busy = busyState.value,
            message = messageState.value,
            enabled = isPro && loadedState.value && !busyState.value,
            onRetry = { scope.launch { load() } },
            onSave = {
                scope.launch {
                    saveDefaultAudience(app, owner ?: "", busyState, messageState, audienceState, errorState)
                }
            },
            audience = audienceState.value,
            onChange = { audienceState.value = it },
            customState = customState,
            error = errorState.value,
        )
    }
}

/** One preset choice: icon, title and a line under it; the selected card is outlined in the accent. */
@Composable
internal fun ChoiceCard(
    title: String,
    subtitle: String,
    icon: ImageVector,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val accent = MaterialTheme.colorScheme.primary
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surface,
        border = if (selected) BorderStroke(1.5.dp, accent) else null,
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                )
            }
        }
    }
}

@Composable
internal fun RetryLabel() {
    Text("重新加载", fontFamily = wqyMicrohei)
}
