/*
 * Renders one profile-list entry with two equal-width entry cards side by side. Each card's click
 * first calls triggerProfileHaptic with the stored haptic settings and then opens its activity
 * from the stored context. The item scope passed to invoke is not used.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp
import sg.weltevio.next.domain.model.User

/** 个人主页列表中的收藏/日历入口行项。 */
internal class ActionsRowItem(
    private val haptic: HapticFeedback,
    private val hapticEnabled: Boolean,
    private val context: Context,
    private val user: State<User?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The 16dp space above and the 8dp space below the row are emitted inside this item, so
        // they scroll together with the cards.
        Spacer(modifier = Modifier.height(16.dp))
        // IntrinsicSize.Min height combined with fillMaxHeight on both children makes the two
        // cards as tall as the taller one, so their bottoms line up even when their contents
        // differ.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ProfileCollectionsEntry(
                onClick = { triggerProfileHaptic(haptic, hapticEnabled); DiaryCollectionsActivity.open(context) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
            // The Pro flag is read from user.value when the card is clicked, not at composition. A
            // null user or a null isPro passes false.
            ProfileCalendarEntry(
                onClick = { triggerProfileHaptic(haptic, hapticEnabled); DiaryCalendarActivity.open(context, user.value?.isPro == true) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
    }
}
