package sg.weltevio.next.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import sg.weltevio.next.ui.theme.wqyMicrohei

// Card that reports how many items failed to import and, when allowed, offers to open them.
@Composable
private fun FailedSummaryCard(
    failedItems: Int,

    needRepickZip: Boolean,

    onClick: () -> Unit,

    canOpen: Boolean,

    ) {

    val shape = RoundedCornerShape(12.dp)

    // The 0.28 alpha lets the surface behind show through, giving a light error tint.
    val containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.28f)

    Surface(

        modifier = Modifier.fillMaxWidth(),

        shape = shape,

        color = containerColor,

    ) {

        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top) {

            // failedItems is printed as given; zero or a negative count is shown verbatim, since
            // this card never checks it.
            Text(

                text = "有 $failedItems 条未导入成功",

                color = MaterialTheme.colorScheme.error,

                fontSize = 14.sp,

                fontWeight = FontWeight.Bold,

                fontFamily = wqyMicrohei,

            )

            Spacer(modifier = Modifier.height(4.dp))

            Text(

                text = when {

                    // The re-pick message is checked first, so it wins even when canOpen is true;
                    // the button below still appears in that case because it depends only on
                    // canOpen.
                    needRepickZip -> "重新选择原 ZIP 后，可以查看并补传这些内容。"

                    !canOpen -> "导入结束后可以查看失败内容并逐条重新上传。"

                    else -> "点击查看失败内容，可逐条重新上传。"

                },

                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),

                fontSize = 12.sp,

                fontFamily = wqyMicrohei,

            )

            // Without canOpen the card is text only, and onClick can never fire.
            if (canOpen) {

                Spacer(modifier = Modifier.height(10.dp))

                // Keeps at least a 40dp tap target.
                TextButton(

                    onClick = onClick,

                    modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                ) {

                    Text(

                        "查看失败内容",

                        fontFamily = wqyMicrohei,

                        fontSize = 13.sp,

                        fontWeight = FontWeight.Medium,

                    )

                }

            }

        }

    }

}
