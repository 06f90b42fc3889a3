/*
 * Builds the settings drawer as one scrolling column. It has a header row with a back button and a
 * centered title, then a stack of titled settings groups, a version label and a button that checks
 * for updates. AppDrawerContent takes every callback, value and service the groups need through
 * its constructor and hands them on to the group composables, so Content() itself has no
 * parameters. The lab group is shown only when socialEnabled is set, and the account group only
 * when the user is logged in. Three MutableState holders come from the caller, so the caller
 * shares their values with the groups that receive them.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.data.local.AppFontOption
import sg.weltevio.next.data.local.AppThemeMode
import sg.weltevio.next.data.local.HomeMode
import sg.weltevio.next.data.model.CheckUpdateResponse
import sg.weltevio.next.data.repository.AuthRepository
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * Plain values such as isLoggedIn or themeMode are fixed for the life of an instance, so the
 * caller must build a new instance to show changed values. Only the three MutableState parameters
 * carry changes into an instance that already exists.
 */
internal class AppDrawerContent(
    private val haptic: HapticFeedback,
    private val onClose: () -> Unit,
    private val isLoggedIn: Boolean,
    private val socialEnabled: Boolean,
    private val onNavigateToThemeColors: () -> Unit,
    private val fontOption: AppFontOption,
    private val onNavigateToFonts: () -> Unit,
    private val context: Context,
    private val themeMode: AppThemeMode,
    private val homeBackgroundUrl: String,
    private val isUploadingHomeBackground: Boolean,
    private val profileBackgroundUrl: String,
    private val isUploadingProfileBackground: Boolean,
    private val currentThemeColorName: String,
    private val currentPrimaryColor: Color,
    private val showThemeModeSheet: MutableState<Boolean>,
    private val backgroundActionTarget: MutableState<BackgroundActionTarget?>,
    private val hapticEnabled: Boolean,
    private val onNavigateToPushSettings: () -> Unit,
    private val homeMode: HomeMode,
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val onNavigateToAccountSecurity: () -> Unit,
    private val onNavigateToPrivacySettings: () -> Unit,
    private val youthModeEnabled: Boolean,
    private val onNavigateToYouthMode: () -> Unit,
    private val onNavigateToKehuaImport: () -> Unit,
    private val onNavigateToDiaryTrash: () -> Unit,
    private val onNavigateToFeedback: () -> Unit,
    private val onNavigateToAbout: () -> Unit,
    private val onNavigateToHelp: () -> Unit,
    private val onNavigateToUpdate: () -> Unit,
    private val isLoggingOut: MutableState<Boolean>,
    private val onCheckUpdateFound: (CheckUpdateResponse) -> Unit
) {
    // Must be called from a composable context. It reads the constructor values directly and keeps
    // only one piece of state of its own: the flag that marks an update check in progress.
    @Composable
    fun Content() {
        // verticalScroll comes before navigationBarsPadding, so the bottom inset is added to the
        // scrolled content rather than the viewport. The last items can then scroll clear of the
        // navigation bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
        ) {
            // Only the header row gets statusBarsPadding, which keeps the back button and title
            // below the status bar.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keyed on haptic and onClose, so the same lambda instance is reused across
                // recompositions until one of them changes. The haptic pulse fires before the
                // drawer is closed.
                val onBack = remember(haptic, onClose) {
                    {
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        onClose()
                    }
                }
                IconButton(
                    onClick = onBack
                ) {
                    AppDrawerIcon()
                }
                // weight(1f) gives this box all the width left between the button and the spacer,
                // so the title is centered in that space.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(
                        "设置",
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        fontFamily = wqyMicrohei,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // A fixed spacer on the right balances the back button on the left, so the title
                // sits near the middle of the whole row instead of off to one side.
                Spacer(modifier = Modifier.width(48.dp))
            }

            Column(modifier = Modifier.fillMaxSize()) {
                // Held with remember, not rememberSaveable, so the value survives recomposition
                // but resets to false on a configuration change. Its setter is handed to
                // checkForUpdate, and that call is the only thing that changes the flag.
                var isCheckingUpdate by remember { mutableStateOf(false) }
                // The same string feeds the label below and is passed to checkForUpdate as the
                // current version to compare against.
                val version = "0.9.16"

                SettingsGroup(title = "外观与个性化") {
                    AppearanceItems(
                        onNavigateToThemeColors, fontOption, onNavigateToFonts,
                        context,
                        themeMode, homeBackgroundUrl, isUploadingHomeBackground,
                        profileBackgroundUrl, isUploadingProfileBackground,
                        currentThemeColorName, currentPrimaryColor,
                        showThemeModeSheet, backgroundActionTarget
                    )
                }

                SettingsGroup(title = "交互与通知") {
                    InteractionItems(
                        hapticEnabled, haptic, onNavigateToPushSettings
                    )
                }

                // The lab group appears only when socialEnabled is true; the same flag is also
                // passed to AppDrawerSecurityGroup.
                if (socialEnabled) {
                    SettingsGroup(title = "实验室") {
                        AppDrawerProfileGroup(
                            homeMode,
                            scope,
                            repository,
                            context,
                            haptic
                        )
                    }
                }

                // The account and privacy group is composed only for a logged-in user, so its
                // navigation callbacks cannot be reached otherwise.
                if (isLoggedIn) {
                    SettingsGroup(title = "账号与隐私") {
                        AppDrawerSecurityGroup(
                            onNavigateToAccountSecurity, socialEnabled, onNavigateToPrivacySettings,
                            context,
                            youthModeEnabled, onNavigateToYouthMode
                        )
                    }
                }

                SettingsGroup(title = "数据") {
                    AppDrawerDataGroup(
                        context,
                        onNavigateToKehuaImport,
                        onNavigateToDiaryTrash
                    )
                }

                // This group mixes a section composable with two inline click items separated by
                // dividers. The order of calls here is the order on screen.
                SettingsGroup(title = "帮助与关于") {
                    AppDrawerSupportSection(onNavigateToFeedback, onNavigateToAbout)
                    SettingsDivider()
                    SettingsClickItem(
                        title   = "帮助",
                        icon    = Icons.Filled.Build,
                        onClick = onNavigateToHelp
                    )
                    SettingsDivider()
                    SettingsClickItem(
                        title   = "更新日志",
                        icon    = Icons.Filled.Star,
                        onClick = onNavigateToUpdate
                    )
                }

                SettingsGroup(title = "协议") {
                    AppDrawerLegalSection(context)
                }

                // The logout item gets a group of its own with a null title. isLoggingOut is
                // shared state, so the caller and the item see the same in-progress flag.
                SettingsGroup(title = null) {
                    AppDrawerLogoutItem(scope, repository, onClose, context, isLoggingOut)
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Shows the hard-coded version with a "v" prefix, for example "v0.9.16", in a
                    // faded gray.
                    Text(
                        text = "v$version",
                        color = Color.Gray.copy(alpha = 0.6f),
                        fontFamily = wqyMicrohei,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // version and the flag setter are not keys: version is a constant, and the
                    // setter writes through the delegated state, so it stays valid. The haptic
                    // pulse fires at once, while checkForUpdate runs later in a coroutine on the
                    // caller's scope.
                    val onCheckUpdate: () -> Unit =
                        remember(haptic, scope, repository, onCheckUpdateFound, context) {
                            {
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                scope.launch {
                                    checkForUpdate(
                                        repository, version, { isCheckingUpdate = it },
                                        onCheckUpdateFound, context
                                    )
                                }
                            }
                        }
                    // The button is disabled while isCheckingUpdate is true, so a second check
                    // cannot start from here during one in progress. Whether it comes back on
                    // depends on checkForUpdate setting the flag to false again.
                    TextButton(
                        onClick = onCheckUpdate,
                        enabled = !isCheckingUpdate
                    ) {
                        // The label reads the same flag, so its look follows the button's enabled
                        // state.
                        AppDrawerCheckUpdateLabel(isCheckingUpdate = isCheckingUpdate)
                    }
                }
                // Leaves a little room below the version block at the end of the scrolled content.
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}
