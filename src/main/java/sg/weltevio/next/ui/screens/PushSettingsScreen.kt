/*
 * Shows and edits the user's push notification preferences through PushRepository. It loads them
 * once on first composition, then shows a master switch and one switch per available type, writing
 * each change back. Loading and saving run on the composition's coroutine scope and share three
 * state holders: preferences, isLoading and isSaving. A successful save replaces preferences with
 * the returned object. A failed save shows a toast and reloads, and isSaving blocks further edits
 * while a request is in flight.
 */
package sg.weltevio.next.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import sg.weltevio.next.data.model.PushPreferencesResponse
import sg.weltevio.next.data.repository.PushRepository
import sg.weltevio.next.ui.components.SettingsDivider
import sg.weltevio.next.ui.components.SettingsGroup
import sg.weltevio.next.ui.components.SettingsSwitchItem
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.theme.wqyMicrohei

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PushSettingsScreen(
    repository: PushRepository,
    onNavigateBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Stays null until the first successful fetch, and the settings groups are drawn only when it
    // is non-null.
    var preferences by remember { mutableStateOf<PushPreferencesResponse?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }

    // A failed fetch leaves preferences unchanged, so a reload that fails after earlier data keeps
    // showing the last known values.
    fun refreshPreferences() {
        scope.launch {
            isLoading = true
            repository.getPreferences()
                .onSuccess { preferences = it }
                .onFailure {
                    Toast.makeText(context, "推送设置拉取失败: ${it.message}", Toast.LENGTH_SHORT).show()
                }
            isLoading = false
        }
    }

    // The Unit key runs this once when the screen enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        refreshPreferences()
    }

    // Each caller passes only the field it changes and leaves the other argument null.
    fun savePreferences(pushEnabled: Boolean? = null, enabledTypes: List<String>? = null) {
        // A tap made while a save is running is dropped, not queued for later.
        if (isSaving) return
        scope.launch {
            isSaving = true
            repository.updatePreferences(pushEnabled = pushEnabled, enabledTypes = enabledTypes)
                .onSuccess { preferences = it }
                .onFailure {
                    Toast.makeText(context, "推送设置保存失败: ${it.message}", Toast.LENGTH_SHORT).show()
                    // The switches draw their checked state from preferences, so reloading returns
                    // the toggled switch to the stored value instead of leaving it showing the
                    // rejected change.
                    refreshPreferences()
                }
            // This runs after either handler, so isSaving is cleared on success and on failure.
            isSaving = false
        }
    }

    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("推送设置") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(LucidIcon.ChevronLeft, contentDescription = "返回")
                    }
                },
                actions = {
                    if (isSaving) {
                        // Shows save progress in the app bar while the content stays visible.
                        CircularProgressIndicator(
                            modifier = Modifier.size(22.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(16.dp))
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
        ) {
            // The full spinner appears only before any data exists; later refreshes keep the
            // current switches on screen.
            if (isLoading && preferences == null) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(strokeWidth = 2.dp)
                }
            } else {
                // Copying to a local val lets the null check smart-cast, and the switch lambdas
                // below use this copy.
                val current = preferences
                if (current != null) {
                    SettingsGroup("总开关") {
                        SettingsSwitchItem(
                            title = "允许消息推送",
                            icon = LucidIcon.Bell,
                            checked = current.pushEnabled,
                            onCheckedChange = { value ->
                                if (!isSaving) savePreferences(pushEnabled = value)
                            }
                        )
                    }

                    SettingsGroup("推送类型") {
                        // The type switch reads its checked state from each type's own enabled
                        // flag, while the new list sent on change is built from enabledTypes. The
                        // "like_diary" entry gets a fixed title in place of its server title.
                        current.availableTypes.forEachIndexed { index, type ->
                            SettingsSwitchItem(
                                title = if (type.type == "like_diary") "仅点亮通知" else type.title,
                                icon = type.type.iconForType(),
                                checked = type.enabled,
                                onCheckedChange = { value ->
                                    if (!current.pushEnabled || isSaving) return@SettingsSwitchItem
                                    val nextTypes = if (value) {
                                        (current.enabledTypes + type.type).distinct()
                                    } else {
                                        // Changes to a type are ignored while the master switch is
                                        // off. For example, with enabledTypes ["system"], turning
                                        // on "favorite" sends ["system", "favorite"], and distinct
                                        // keeps a type already in the list from being added twice.
                                        // Turning a type off removes every occurrence of its key.
                                        current.enabledTypes.filterNot { it == type.type }
                                    }
                                    savePreferences(enabledTypes = nextTypes)
                                }
                            )
                            // Dividers go only between items, so none follows the last type.
                            if (index != current.availableTypes.lastIndex) {
                                SettingsDivider()
                            }
                        }
                    }

                    Text(
                        text = "关闭某类后，你仍可在应用内看到对应内容，只是不再收到系统通知。",
                        modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontFamily = wqyMicrohei,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
}

/**
 * Maps a type key to its row icon, and any unknown key falls back to the bell used by the master
 * switch.
 */
private fun String.iconForType(): ImageVector =
    when (this) {
        "new_message" -> LucidIcon.Message
        "new_comment" -> LucidIcon.Comment
        "favorite" -> LucidIcon.Sparkles
        "like_diary" -> LucidIcon.Sun
        "system" -> LucidIcon.Megaphone
        else -> LucidIcon.Bell
    }
