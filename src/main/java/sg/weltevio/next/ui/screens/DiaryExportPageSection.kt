/*
 * Renders the diary export page as a stateless composable: every value it shows comes in as a
 * parameter, and every user action goes back out through a callback. The screen reads top to
 * bottom as heading, upgrade notice, format choice, optional date range, progress, status and the
 * main action. The `busy`, `isPro` and `ready` flags together decide which controls are enabled or
 * visible. The caller must feed changed state back in, such as a new `format`, `chooseDates` or
 * day value, before the UI reflects a click.
 */
package sg.weltevio.next.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import sg.weltevio.next.data.export.DiaryExportFormat
import sg.weltevio.next.data.export.DiaryExportProgress

/** Content of the diary export page, laid out inside the settings frame's column. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ColumnScope.ExportSection(
    isPro: Boolean,
    onUpgrade: () -> Unit,
    busy: Boolean,
    progress: DiaryExportProgress?,
    onCancel: () -> Unit,
    message: String?,
    error: Boolean,
    format: DiaryExportFormat,
    chooseDates: Boolean,
    startDay: Long,
    endDay: Long,
    ready: Boolean,
    dateRangeRequest: BringIntoViewRequester,
    onFormat: (DiaryExportFormat) -> Unit,
    onChooseDates: (Boolean) -> Unit,
    onPickStart: () -> Unit,
    onPickEnd: () -> Unit,
    onExport: () -> Unit,
    onRegenerate: () -> Unit
) {
    // The heading and intro texts are fixed; only the notice below depends on `isPro`.
    Eyebrow("给回忆，留一份副本")
    Text(
        "把日子，\n慢慢收好。",
        style = MaterialTheme.typography.headlineMedium,
        fontWeight = FontWeight.Medium,
        lineHeight = 37.sp
    )
    Text(
        "文字与照片，都是生活留下的痕迹。\n选一种方式，把自己的记录带走。",
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        lineHeight = 23.sp
    )
    // Non-pro users can still tap the format cards, which check only `busy`. The date toggle, the
    // date pickers and the export button all also require `isPro`.
    if (!isPro) {
        ProFeatureNotice("将自己的动态保存为文字或图文书。", onUpgrade)
    }

    // Both cards use `weight(1f)`, so they split the row evenly around a 12dp gap. Selection comes
    // from `format`, and a click only reports through `onFormat`.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        ExportFormatCard(
            format = DiaryExportFormat.TXT,
            title = "纯文字",
            subtitle = "轻巧 · 便于整理",
            selected = format == DiaryExportFormat.TXT,
            enabled = !busy,
            modifier = Modifier.weight(1f),
            onClick = { onFormat(DiaryExportFormat.TXT) }
        )
        ExportFormatCard(
            format = DiaryExportFormat.PDF,
            title = "图文书",
            subtitle = "带照片 · 适合珍藏",
            selected = format == DiaryExportFormat.PDF,
            enabled = !busy,
            modifier = Modifier.weight(1f),
            onClick = { onFormat(DiaryExportFormat.PDF) }
        )
    }
    // The description follows the selected format: PDF gets its own text, and any other format
    // gets the TXT text.
    Text(
        if (format == DiaryExportFormat.PDF) {
            "按时间排成一本小书，保留正文、照片、日期与可见范围。"
        } else {
            "保存正文、日期与可见范围，方便搜索、整理或交给自己选择的工具。TXT 不包含图片。"
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        lineHeight = 20.sp
    )

    // Attaching `dateRangeRequest` here lets code holding the same requester scroll this card into
    // view.
    Surface(
        modifier = Modifier.bringIntoViewRequester(dateRangeRequest),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            ToggleRow(
                "仅导出指定日期范围",
                "不填写时，导出你可见的全部动态。",
                chooseDates,
                enabled = !busy && isPro
            ) {
                onChooseDates(it)
            }
            // The pickers show only while `chooseDates` is true. `startDay` and `endDay` are still
            // passed in when hidden, and the export button's range check ignores them then.
            if (chooseDates) {
                Row(
                    Modifier.fillMaxWidth().padding(top = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    DateSelector("开始", startDay, !busy && isPro, Modifier.weight(1f)) { onPickStart() }
                    DateSelector("结束", endDay, !busy && isPro, Modifier.weight(1f)) { onPickEnd() }
                }
            }
        }
    }
    Text(
        "包括公开、私密与部分可见的动态。文件由你选择保存位置，请妥善保管。",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        lineHeight = 20.sp
    )

    // The progress bar gets no value, so it runs indeterminate. The text falls back to a default
    // when `progress` or its message is null.
    if (busy) Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
        Text(
            progress?.message ?: "正在整理…",
            style = MaterialTheme.typography.bodyMedium
        )
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("取消导出")
        }
    }
    // The message shows whether or not an export is running, and `error` is handed to `StatusNote`
    // unchanged.
    message?.let {
        StatusNote(it, error)
    }
    // The export action is hidden, not just disabled, while busy or for non-pro users.
    if (isPro && !busy) {
        // The check compares the raw `Long` values, and equal days count as valid. For example,
        // startDay 5 and endDay 4 disable the button only while `chooseDates` is true.
        val invalidRange = chooseDates && startDay > endDay
        Button(
            onClick = onExport,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !invalidRange,
            shape = RoundedCornerShape(16.dp)
        ) {
            // Four labels exist: `ready` picks share over generate, and `format` picks the PDF or
            // TXT wording. Every label triggers the same `onExport`, so what it does is up to the
            // caller.
            val buttonLabel = if (ready) {
                if (format == DiaryExportFormat.PDF) "分享图文书" else "分享 TXT"
            } else {
                if (format == DiaryExportFormat.PDF) "生成图文书" else "生成 TXT 备份"
            }
            Text(buttonLabel, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        }
        // Regenerating is offered only once a result is ready; the `ColumnScope` receiver is what
        // allows the horizontal centering.
        if (ready) {
            TextButton(onClick = onRegenerate, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("重新保存新的副本", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    }
}
