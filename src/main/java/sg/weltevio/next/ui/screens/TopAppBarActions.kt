/*
 * Lays out up to two icon buttons at the end of the top bar. A share button appears whenever
 * diaryInfo holds a diary, and a more-options button appears only for the user's own diary. Share
 * launches the suspend function shareDiary in the caller's scope, outside composition. The more
 * button only sets showMenu to true, leaving whoever observes that holder to display the menu.
 * Reading diaryInfo.value here means a new diary recomposes this row.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import sg.weltevio.next.R
import sg.weltevio.next.domain.model.DiaryInfo
import sg.weltevio.next.domain.model.User

@Composable
internal fun RowScope.TopAppBarActions(
    scope: CoroutineScope,
    context: Context,
    isMyDiary: Boolean,
    currentUser: State<User?>,
    diaryInfo: MutableState<DiaryInfo?>,
    showMenu: MutableState<Boolean>,
) {
    Row(modifier = Modifier.padding(end = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // With no info, or info without a diary, the share button is left out; the share lambda is
        // remembered with every captured value as a key, so switching to another diary builds a
        // fresh one.
        diaryInfo.value?.diary?.let { diary ->
            val onShareClick: () -> Unit = remember(scope, context, diary, isMyDiary, currentUser) {
                {
                    // Each tap starts its own coroutine, so repeated taps can run several shares
                    // at the same time.
                    scope.launch {
                        shareDiary(context, diary, isMyDiary, currentUser)
                    }
                }
            }
            // A 32dp touch target holds a 25dp icon; the transparent circular background draws
            // nothing visible.
            IconButton(onClick = onShareClick, modifier = Modifier.size(32.dp)) {
                Icon(
                    painter = painterResource(R.drawable.app_share),
                    contentDescription = "分享",
                    modifier = Modifier
                        .size(25.dp)
                        .background(
                            color = Color.Transparent,
                            shape = CircleShape,
                        ),
                )
            }
        }
        if (isMyDiary) {
            // Remembered without keys, so the same lambda instance is reused across
            // recompositions.
            val onShowMenu = remember { { showMenu.value = true } }
            IconButton(onClick = onShowMenu, modifier = Modifier.size(32.dp)) {
                Icon(
                    painter = painterResource(R.drawable.app_more),
                    contentDescription = "更多",
                    modifier = Modifier
                        .size(25.dp)
                        .background(
                            color = Color.Transparent,
                            shape = CircleShape,
                        ),
                )
            }
        }
    }
}
