package sg.weltevio.next.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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

/**
 * 导入进行中的内容：阶段标题 + 动态/图片进度卡 + 失败统计 + 当前条目 +
 * 暂停时的继续按钮 + 常驻提示。
 */
@Composable
private fun KehuaProgressContent(
    values: PaddingValues,
    state: KehuaImportEngine.State,
    needRepickZip: Boolean,
    onContinue: () -> Unit,
    onOpenFailed: () -> Unit,
    canOpen: Boolean
) {
    val themeFill = appThemeFill()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(values)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Only Paused gets its own title. Every other phase shows the in-progress title.
        Text(
            text = if (state.phase == KehuaImportEngine.Phase.Paused) "已暂停" else "正在导入",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = wqyMicrohei
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "请保持网络在线，留在本页面直到全部完成。",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontSize = 13.sp,
            fontFamily = wqyMicrohei
        )

        Spacer(Modifier.height(24.dp))

        // ── 进度总览 ──
        ProgressCard(
            title = "动态",
            current = state.doneDiaries,
            total = state.totalDiaries
        )
        Spacer(Modifier.height(12.dp))
        // 图片进度 = 已完成图片数 + 当前条目按已上传字节折算出的部分图片数。
        val inFlightImagePartial = if (state.currentItemImageCount > 0 && state.currentItemTotalImageBytes > 0) {
            (state.currentItemImageCount.toLong() * state.currentItemUploadedImageBytes /
                state.currentItemTotalImageBytes).toInt().coerceIn(0, state.currentItemImageCount)
        } else 0
        // Partial images count whole images only: 4 images with 3,000 of 10,000 bytes sent gives 4
        // * 3000 / 10000 = 1. The count is widened to Long before multiplying, so the product is
        // not computed in Int. The sum is capped at totalImages, so the card never reads more than
        // its total.
        ProgressCard(
            title = "图片",
            current = (state.doneImages + inFlightImagePartial).coerceAtMost(state.totalImages),
            total = state.totalImages
        )
        // The failure card appears only once at least one item has failed. It receives
        // needRepickZip and canOpen so it can match the paused state.
        if (state.failedItems > 0) {
            Spacer(Modifier.height(12.dp))
            FailedSummaryCard(
                failedItems = state.failedItems,
                needRepickZip = needRepickZip,
                onClick = onOpenFailed,
                canOpen = canOpen
            )
        }

        Spacer(Modifier.height(24.dp))

        // ── 当前条目水皮 ──
        AnimatedVisibility(
            visible = state.currentItemSnippet != null,
            enter = fadeIn(), exit = fadeOut()
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
            ) {
                // AnimatedVisibility keeps drawing this content through fadeOut after the snippet
                // turns null. The guard leaves an empty surface fading out instead of reading a
                // null snippet.
                val snippet = state.currentItemSnippet ?: return@Surface
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        KehuaPhaseBadge(snippet.phase)
                        Spacer(Modifier.weight(1f))
                        Text(
                            text = snippet.opLabel,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = wqyMicrohei,
                            maxLines = 1
                        )
                    }
                    // 数字序列：1..total 的 pill，已完成 / 进行中 / 未到 用不同底色。
                    val total = state.currentItemOptionTotal.coerceAtLeast(1)
                    // total is forced to at least 1, so one pill always shows even when the option
                    // total is 0. cur is clamped into 0..total. With total 5 and cur 2, pills
                    // 01–02 are filled, 03 is active and 04–05 are plain.
                    val cur = state.currentItemOptionCurrent.coerceIn(0, total)
                    val range = 1..total
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        for (i in range) {
                            val filled = i <= cur
                            // The active pill is the one after the last completed. When cur equals
                            // total, no pill is active.
                            val active = i == cur + 1
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = when {
                                    filled -> MaterialTheme.colorScheme.primary.copy(alpha = 0.85f)
                                    active -> MaterialTheme.colorScheme.primaryContainer
                                    else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)
                                }
                            ) {
                                Box(
                                    modifier = Modifier
                                        .widthIn(min = 18.dp)
                                        .heightIn(min = 18.dp)
                                        .padding(horizontal = 4.dp),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = i.toString().padStart(2, '0'),
                                        fontSize = 10.sp,
                                        fontFamily = wqyMicrohei,
                                        fontWeight = if (filled) FontWeight.Bold else FontWeight.Normal,
                                        color = when {
                                            filled -> MaterialTheme.colorScheme.onPrimary
                                            active -> MaterialTheme.colorScheme.onPrimaryContainer
                                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                                        }
                                    )
                                }
                            }
                            Spacer(Modifier.width(3.dp))
                        }
                    }
                    // 仅在有图片总字节时显示字节进度条。
                    if (state.currentItemTotalImageBytes > 0) {
                        Spacer(Modifier.height(8.dp))
                        // The byte total is checked above to be positive, so this never divides by
                        // zero. The ratio is clamped because uploaded bytes may exceed the
                        // recorded total, and the indicator expects 0..1.
                        val ratio = (state.currentItemUploadedImageBytes.toFloat() /
                            state.currentItemTotalImageBytes.toFloat()).coerceIn(0f, 1f)
                        LinearProgressIndicator(
                            progress = { ratio },
                            modifier = Modifier.fillMaxWidth().height(3.dp),
                            color = MaterialTheme.colorScheme.primary,
                            trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // The continue button exists only while paused. In other phases the user can only wait.
        if (state.phase == KehuaImportEngine.Phase.Paused) {
            // 需要重选 ZIP 时先显示提示，按钮文案也随之切换。
            if (needRepickZip) {
                Text(
                    text = "上次的文件已不在当前会话中，请重新选择同一份 ZIP，会自动跳过已经传过的部分。",
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    fontFamily = wqyMicrohei,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(10.dp))
            }
            // Both labels trigger the same onContinue. Choosing the ZIP again is left to whoever
            // handles the callback.
            Button(
                onClick = onContinue,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = themeFill.fill,
                    contentColor = themeFill.onFill
                )
            ) {
                // The label follows needRepickZip so it matches the hint shown above it.
                Text(
                    text = if (needRepickZip) "重新选择 ZIP 继续导入" else "继续导入",
                    color = themeFill.onFill,
                    fontWeight = FontWeight.Bold,
                    fontFamily = wqyMicrohei
                )
            }
        }

        // 导入期间常驻提示：注意挂后台与网络。
        Text(
            text = "导入期间请保持屏幕亮着、网络连接，避免应用被系统挂起。一气呵成完成最稳妥。",
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
            fontSize = 12.sp,
            fontFamily = wqyMicrohei,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp
        )
        // 底部垫出系统导航栏高度，避免提示文字被遮挡。
        Spacer(Modifier.navigationBarsPadding())
    }
}
