/*
 * Shows the item the Kehua import engine is currently working on, read from its State. The column
 * has an optional dimmed date line above a snippet of at most three lines. Data only flows from
 * State into Text composables, and nothing here changes state.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Locale

import sg.weltevio.next.data.import_.KehuaImportEngine
import sg.weltevio.next.ui.theme.wqyMicrohei

@Composable
internal fun KehuaProgressDetails(state: KehuaImportEngine.State) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The date line and its spacer appear only when currentItemDate is non-null. Without a
        // date, the snippet moves up to the top.
        state.currentItemDate?.let { date ->
            val fmt = remember { SimpleDateFormat("yyyy 年 M 月 d 日", Locale.CHINA) }
            Text(
                text = fmt.format(date),
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
            )
            Spacer(Modifier.height(4.dp))
        }
        Text(
            text = state.currentItemSnippet.orEmpty(),
            fontSize = 14.sp,
            fontFamily = wqyMicrohei,
            lineHeight = 22.sp,
            maxLines = 3,
        )
    }
}
