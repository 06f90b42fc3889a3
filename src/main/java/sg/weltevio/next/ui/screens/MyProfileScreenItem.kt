/*
 * Renders the header band at the top of a profile list as one lazy item: a full-width clickable
 * background with a row of header buttons overlaid on its top edge. All inputs come from the
 * constructor, and socialEnabled and user are read as State during composition, so changes to them
 * recompose the row. isTopLevel picks one of two button layouts: settings, optional Pro and gift
 * entries, and search; or back plus an optional invite-code pill. Every click handler calls
 * triggerProfileHaptic first, then either navigates through a callback or an activity open, or
 * sets a flag the caller owns.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.icons.AppIcons
import sg.weltevio.next.ui.icons.LucidIcon
import sg.weltevio.next.ui.screens.onboarding.OnboardingPageTips
import sg.weltevio.next.ui.screens.onboarding.onboardingPageTipTarget
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * This item only ever sets showSettingsEntrySheet, showSearchSheet and showInviteCodeDialog to
 * true. It never resets them.
 */
class MyProfileScreenItem(
    private val profileBackgroundSize: Dp,
    private val avatarSize: Dp,
    private val haptic: HapticFeedback,
    private val hapticEnabled: Boolean,
    private val showSettingsEntrySheet: MutableState<Boolean>,
    private val isTopLevel: Boolean,
    private val topInset: Dp,
    private val profileTopBarExtraPadding: Dp,
    private val onNavigateToSettings: () -> Unit,
    private val context: Context,
    private val onNavigateBack: (() -> Unit)?,
    private val socialEnabled: State<Boolean>,
    private val user: State<User?>,
    private val showSearchSheet: MutableState<Boolean>,
    private val showInviteCodeDialog: MutableState<Boolean>,
) {
    // 背景区域全宽，高度为背景尺寸减去半个头像
    @Composable
    fun LazyItemScope.Content() {
        // The height leaves the lower half of the avatar to overlap whatever follows; for example,
        // a 300.dp background with an 80.dp avatar gives 300 - 40 = 260.dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(profileBackgroundSize - avatarSize / 2)
                .clickable {
                    // Tapping the background reports the BACKGROUND onboarding target as used, so
                    // this click counts as the same tap the tip points at.
                    OnboardingPageTips.targetUsed(OnboardingPageTips.Target.BACKGROUND)
                    // The hapticEnabled flag is passed along with the haptic handle rather than
                    // checked here; every click handler in this item makes this same call.
                    triggerProfileHaptic(haptic, hapticEnabled)
                    // Only the caller's state changes here; the sheet itself is shown by whoever
                    // observes showSettingsEntrySheet.
                    showSettingsEntrySheet.value = true
                },
            contentAlignment = Alignment.TopStart
        ) {
            // 作为“背景”教程落点；点击背景打开设置入口面板。
            if (isTopLevel) {
                // This box draws nothing and takes no clicks; it only gives the tip system an area
                // near the bottom of the background. Its height is the band height minus 140.dp,
                // clamped to 0..150.dp: a 260.dp band gives 120.dp, a 360.dp band is capped at
                // 150.dp, and any band under 140.dp gives 0.dp.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 24.dp, top = 0.dp, end = 24.dp, bottom = 16.dp)
                        .fillMaxWidth()
                        .height(
                            ((profileBackgroundSize - avatarSize / 2) - 140.dp)
                                .coerceIn(0.dp, 150.dp)
                        )
                        .onboardingPageTipTarget(OnboardingPageTips.Target.BACKGROUND)
                )
            }

            // 一级主页展示设置入口 + 图标区，否则展示返回按钮。
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(top = topInset + profileTopBarExtraPadding)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The settings button stays at the left, and the weighted Spacer pushes the
                // remaining buttons to the right edge in the order Pro, gift, search.
                if (isTopLevel) {
                    // Only this button also carries the SETTINGS onboarding tip target.
                    ProfileTopIconButton(
                        icon = AppIcons.Settings,
                        contentDescription = "设置",
                        onClick = {
                            triggerProfileHaptic(haptic, hapticEnabled)
                            onNavigateToSettings()
                        },
                        tipTarget = Modifier.onboardingPageTipTarget(OnboardingPageTips.Target.SETTINGS)
                    )
                    // 占位，把其余按钮推到右侧
                    Spacer(modifier = Modifier.weight(1f))
                    // With social features off, only the settings and search buttons remain in
                    // this row.
                    if (socialEnabled.value) {
                        // The Pro button also needs a non-null user, while the gift entry below
                        // depends only on socialEnabled.
                        if (user.value != null) {
                            // Pro 按钮（已登录用户可见）
                            ProfileTopProButton(
                                onClick = {
                                    triggerProfileHaptic(haptic, hapticEnabled)
                                    ProActivity.open(context, MembershipEntrySource.PROFILE_HEADER)
                                }
                            )
                        }

                        // 免费拿 Pro 入口
                        ProfileTopIconButton(
                            icon = LucidIcon.GiftOutline,
                            contentDescription = "免费拿 Pro",
                            onClick = {
                                triggerProfileHaptic(haptic, hapticEnabled)
                                FreeProActivity.open(context)
                            },
                            iconSize = 20.dp
                        )
                    }
                    // 搜索
                    ProfileTopIconButton(
                        icon = AppIcons.Search,
                        contentDescription = "搜索",
                        onClick = {
                            triggerProfileHaptic(haptic, hapticEnabled)
                            showSearchSheet.value = true
                        }
                    )
                } else {
                    // onNavigateBack may be null; in that case a tap still triggers haptics and
                    // does nothing else.
                    ProfileTopIconButton(
                        icon = AppIcons.Back,
                        contentDescription = "返回",
                        onClick = {
                            triggerProfileHaptic(haptic, hapticEnabled)
                            onNavigateBack?.invoke()
                        }
                    )
                    // 占位，把邀请码按钮推到右侧
                    Spacer(modifier = Modifier.weight(1f))

                    // With social features off, the nested layout shows only the back button.
                    if (socialEnabled.value) {
                        // A corner radius of 16.5.dp is half the 33.dp height, which makes both
                        // ends fully round. The padding comes after clickable, so the tap area and
                        // ripple cover the whole pill, including its horizontal padding.
                        Box(
                            modifier = Modifier
                                .height(33.dp)
                                .clip(RoundedCornerShape(16.5.dp))
                                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                                .clickable {
                                    triggerProfileHaptic(haptic, hapticEnabled)
                                    // As with the search and settings sheets, this item only
                                    // raises the flag; showing and dismissing the dialog is up to
                                    // the caller.
                                    showInviteCodeDialog.value = true
                                }
                                .padding(horizontal = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The label uses a fixed 13.sp size and the wqyMicrohei family rather
                            // than a theme text style, so it does not follow typography changes.
                            Text(
                                text = "邀请码",
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = wqyMicrohei
                            )
                        }
                    }
                }
            }
        }
    }
}
