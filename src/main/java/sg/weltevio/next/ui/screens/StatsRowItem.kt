/*
 * Renders the profile's statistics strip as a rounded card holding four evenly spaced StatItem
 * counters. Their values come from the current user, with fallbacks when it is null. Two counters
 * open activities. The other two set MutableState flags held by the caller, which is how this row
 * asks for the user-number dialog or the album sheet. The album total is a plain Int captured at
 * construction, so it changes only when a new instance is built.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import sg.weltevio.next.domain.model.Diary
import sg.weltevio.next.domain.model.User
import sg.weltevio.next.ui.screens.onboarding.OnboardingPageTips
import sg.weltevio.next.ui.screens.onboarding.onboardingPageTipTarget

/** 个人主页列表中的统计行项（条动态/号用户/张图片/条点亮）。 */
internal class StatsRowItem(
    private val isTopLevel: Boolean,
    private val isAppDark: Boolean,
    private val context: Context,
    private val user: State<User?>,
    private val displayedAlbumTotal: Int,
    private val diaries: State<List<Diary>>,
    private val showUserNumberDialog: MutableState<Boolean>,
    private val showAlbumSheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // User state is read once here, so all counts in this composition come from the same
        // snapshot, and a later user change recomposes the row.
        val currentUser = user.value
        // When the row is top level, it is also registered as the STATS onboarding tip target.
        // Clip comes before background so the fill follows the rounded shape. The border is 0.5dp
        // with outlineVariant in dark theme, and 0.1dp with 12% onSurface in light theme.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .then(if (isTopLevel) Modifier.onboardingPageTipTarget(OnboardingPageTips.Target.STATS) else Modifier)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .border(
                    width = if (isAppDark) 0.5.dp else 0.1.dp,
                    color = if (isAppDark) MaterialTheme.colorScheme.outlineVariant else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
                    shape = RoundedCornerShape(16.dp),
                )
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // The loaded diary list is the fallback when the user, or its count, is null. For
            // example, a null user with 3 loaded diaries shows "3".
            StatItem(
                count = (currentUser?.diariesCount ?: diaries.value.size).toString(),
                label = "条动态",
                onClick = { DiaryCalendarActivity.open(context, user.value?.isPro == true) },
            )
            // The user's id is shown as the "user number". It shows "0" when there is no user yet.
            StatItem(
                count = currentUser?.id?.toString() ?: "0",
                label = "号用户",
                onClick = { showUserNumberDialog.value = true },
            )
            StatItem(
                count = displayedAlbumTotal.toString(),
                label = "张图片",
                onClick = { showAlbumSheet.value = true },
            )
            // The likes count falls back to 0 when there is no user.
            StatItem(
                count = (currentUser?.likesCount ?: 0).toString(),
                label = "条点亮",
                onClick = { LikedHistoryActivity.open(context) },
            )
        }
    }
}
