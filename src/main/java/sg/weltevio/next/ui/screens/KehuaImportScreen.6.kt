package sg.weltevio.next.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.data.import_.KehuaImportEngine
import sg.weltevio.next.ui.theme.appThemeFill
import sg.weltevio.next.ui.theme.wqyMicrohei

// Completion view of the import screen: the summary text, the failed-items card
// and the action buttons.
@Composable
private fun KehuaCompletionContent(
    values: PaddingValues,
    state: KehuaImportEngine.State,
    onHome: () -> Unit,
    onRetry: () -> Unit,
    onFailedClick: () -> Unit,
    canOpen: Boolean
) {
    val palette = appThemeFill()
    // The outer padding(values) comes before verticalScroll, so the scaffold insets stay fixed and
    // only the 24.dp inner padding scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .padding(values)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(48.dp))

        Box(
            Modifier
                .size(80.dp)
                .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text("✿", fontSize = 36.sp)
        }
        Spacer(Modifier.height(20.dp))
        Text("回忆已经回到你身边", fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        Spacer(Modifier.height(8.dp))
        // With zero failures this shows the all-done text, which tells the user no further import
        // is needed; otherwise it reports the failed count beside the migrated totals.
        Text(
            if (state.failedItems > 0) "${state.doneDiaries} 条动态、${state.doneImages} 张图片已经迁移完成。有 ${state.failedItems} 条没有传成功。"
            else "${state.doneDiaries} 条动态、${state.doneImages} 张图片已经全部导入完成，不用再次导入。",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f), fontSize = 13.sp,
            fontFamily = wqyMicrohei, textAlign = TextAlign.Center
        )

        // The card depends on failedItemDetails being non-empty, while the retry button below
        // depends on the failedItems count.
        if (state.failedItemDetails.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            // A null jobOid makes the card ask for the ZIP to be picked again.
            FailedSummaryCard(
                failedItems = state.failedItems,
                needRepickZip = state.jobOid == null,
                onClick = onFailedClick,
                canOpen = canOpen
            )
        }

        Spacer(Modifier.height(36.dp))
        Button(
            onClick = onHome,
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = palette.fill, contentColor = palette.onFill)
        ) {
            Text("回到首页", color = palette.onFill, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
        }
        // The retry button appears only when failedItems is above zero.
        if (state.failedItems > 0) {
            Spacer(Modifier.height(10.dp))
            TextButton(onClick = onRetry, modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                Text("选择原 ZIP 尝试补传", color = palette.fill, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
            }
        }
        // This spacer takes the navigation-bar inset as its height, so the last button can scroll
        // clear of the system bar.
        Spacer(Modifier.navigationBarsPadding())
    }
}
