/*
 * Renders the profile header shown as one lazy-list item: an 88dp framed avatar above a tappable
 * block holding the name, an optional pro badge and the motto. The class keeps State handles
 * rather than values, so each recomposition reads the current user and social flag through them.
 * Tapping the avatar or the info block marks the matching onboarding tip as used, fires haptic
 * feedback and sets a shared MutableState flag to true, which the caller can read to show a dialog
 * or edit sheet. Onboarding tip targets are attached only when isTopLevel is true.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.components.AvatarWithFrame
import sg.weltevio.next.ui.components.ProNameBadge
import sg.weltevio.next.ui.components.resolveDisplayNameColor
import sg.weltevio.next.ui.screens.onboarding.OnboardingPageTips
import sg.weltevio.next.ui.screens.onboarding.onboardingPageTipTarget
import sg.weltevio.next.ui.theme.wqyMicrohei

internal class MyProfileItemContent(
    private val isTopLevel: Boolean,
    private val haptic: HapticFeedback,
    private val hapticEnabled: Boolean,
    private val userState: State<User?>,
    private val showAvatarDialogState: MutableState<Boolean>,
    private val showEditSheetState: MutableState<Boolean>,
    private val context: Context,
    private val socialEnabledState: State<Boolean>
) {
    // Read on every access so each use sees the current user
    private val user: User?
        get() = userState.value

    /**
     * As an operator, invoke lets an instance be called like a function with the item scope;
     * with(item) only enters that scope, and no LazyItemScope member is used below.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke(item: LazyItemScope) {
        with(item) {
        Column(modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // When isTopLevel is false, this stays a plain Modifier, so this avatar is not
            // registered as an AVATAR tip target.
            val avatarModifier = androidx.compose.ui.Modifier.then(
                if (isTopLevel) androidx.compose.ui.Modifier.onboardingPageTipTarget(OnboardingPageTips.Target.AVATAR) else androidx.compose.ui.Modifier
            )
            // A null user still draws an avatar: the display name falls back to "?", and the path
            // and frame are passed on as null.
            AvatarWithFrame(
                avatarPath = user?.avatarPath,
                displayName = user?.displayName ?: "?",
                frameId = user?.avatarFrameId,
                size = 88.dp, modifier = avatarModifier,
                contentDescription = "Avatar",
                onClick = { OnboardingPageTips.targetUsed(OnboardingPageTips.Target.AVATAR); triggerProfileHaptic(haptic, hapticEnabled); showAvatarDialogState.value = true }
            )

            Spacer(androidx.compose.ui.Modifier.height(16.dp))

            val profileModifier = androidx.compose.ui.Modifier.fillMaxWidth().then(
                if (isTopLevel) androidx.compose.ui.Modifier.onboardingPageTipTarget(OnboardingPageTips.Target.PROFILE_INFO) else androidx.compose.ui.Modifier
            )
            // clickable comes before padding, so the tap area also covers the 12dp horizontal and
            // 6dp vertical padding around the text.
            Column(
                modifier = profileModifier
                    .clickable { OnboardingPageTips.targetUsed(OnboardingPageTips.Target.PROFILE_INFO); triggerProfileHaptic(haptic, hapticEnabled); showEditSheetState.value = true }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    // The pro name colour applies only when social is on and isPro is exactly
                    // true; a null user gives false and shows the loading placeholder instead of a
                    // name.
                    Text(user?.name ?: "加载中...", color = resolveDisplayNameColor(socialEnabledState.value && user?.isPro == true, user?.nameColorId, MaterialTheme.colorScheme.onSurface), fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
                    if (socialEnabledState.value) {
                        // The badge needs both social enabled and pro status; its own click fires
                        // haptics and opens ProActivity with PROFILE_BADGE as the entry source,
                        // without marking any onboarding tip.
                        if (user?.isPro == true) {
                            Spacer(androidx.compose.ui.Modifier.width(6.dp))
                            ProNameBadge(onClick = {
                                triggerProfileHaptic(haptic, hapticEnabled)
                                ProActivity.open(context, MembershipEntrySource.PROFILE_BADGE)
                            })
                        }
                    }
                }
                Spacer(androidx.compose.ui.Modifier.height(6.dp))
                // takeIf turns a blank or whitespace-only motto into null, so it falls back to the
                // edit prompt just like a missing motto or a null user.
                Text(user?.motto?.takeIf { it.isNotBlank() } ?: "编辑个性签名", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, fontFamily = wqyMicrohei)
            }
        }
        }
    }
}
