/*
 * Lets the user export their own posts as a file: it builds a format and an optional date range,
 * calls exporter.prepare with a progress callback, keeps the result in session.ready, and then
 * opens a create-document picker whose result calls exporter.save. The remembered ExportSession is
 * the state that the generate job, the save callback and the UI all share: busy, progress,
 * message, error, the running job and the prepared file. Changing the format (to a different one),
 * the date switch or either date clears that state, so a file is never saved for settings it was
 * not built from. The helper composables below only draw the format cards, the switch row and the
 * date boxes.
 */
package sg.weltevio.next.ui.screens

import android.app.DatePickerDialog
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.export.DiaryExportFormat
import sg.weltevio.next.data.export.DiaryExportRange
import sg.weltevio.next.data.model.MembershipEntrySource
import sg.weltevio.next.ui.theme.wqyMicrohei

/**
 * 86,400,000 ms; the code moves between days by adding or subtracting whole multiples of it.
 */
private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

/**
 * 导出我的动态：选择格式（TXT / 图文书 PDF）与可选的日期范围，生成后由用户选择保存位置。
 * Generating and saving are two steps: the prepared file is kept until the page closes, so it can
 * be saved again without another export.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DiaryExportSettingsScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as NextApplication
    val scope = rememberCoroutineScope()
    // Starting from the cached user means isPro is already set on the first frame, before the flow
    // emits.
    val user by app.authRepository.currentUser.collectAsState(initial = app.authRepository.getCachedCurrentUser())
    // A missing user counts as not Pro.
    val isPro = user?.isPro == true
    val exporter = remember { app.diaryRepository.diaryExporter() }
    val session = remember { ExportSession() }
    var format by remember { mutableStateOf(DiaryExportFormat.TXT) }
    var chooseDates by remember { mutableStateOf(false) }
    // Local midnights, in millis; the end day is included in the range.
    var endDay by remember { mutableStateOf(startOfDay(System.currentTimeMillis())) }
    // The default range is 30 days back from today. Because both ends are included, it covers 31
    // days.
    var startDay by remember { mutableStateOf(endDay - 30 * DAY_MILLIS) }
    val dateRangeRequest = remember { BringIntoViewRequester() }

    // The prepared file lives in the cache until the page leaves.
    DisposableEffect(Unit) {
        onDispose { session.clear() }
    }

    // The picker is only launched once a prepared file exists, either right after prepare or from
    // onExport. The suggested name takes its extension from the prepared file's format.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(format.mime)
    ) { uri ->
        val prepared = session.ready
        // If the picker is dismissed, the uri is null and nothing happens. The prepared file stays
        // in the session, so Export can open the picker again without preparing it again.
        if (uri == null || prepared == null) return@rememberLauncherForActivityResult
        scope.launch {
            // Any failure from save is shown as an error message, using the exception's text when
            // it has one.
            runCatching { exporter.save(prepared, uri) }
                .onSuccess {
                    session.message = "已保存 ${prepared.count} 条动态。"
                    session.error = false
                }
                .onFailure {
                    session.message = it.message ?: "保存失败，请重试"
                    session.error = true
                }
        }
    }

    fun generate() {
        // Any earlier result is dropped before a new run starts, so an old file cannot be offered
        // after the new run.
        session.clear()
        // The job is kept so that the UI's cancel action can call cancel on it.
        session.job = scope.launch {
            session.busy = true
            session.message = null
            session.error = false
            session.progress = null
            try {
                // The range is sent in seconds, with the end day's following midnight as the
                // exclusive bound.
                val range = if (chooseDates) {
                    // Example with startDay == endDay == D (a single day): the range is D/1000 up
                    // to (D + 86,400,000)/1000, that is 86,400 seconds from the start bound to the
                    // exclusive end.
                    DiaryExportRange(startDay / 1000, (endDay + DAY_MILLIS) / 1000)
                } else {
                    DiaryExportRange()
                }
                // Every progress update is written to session.progress, which is passed on to
                // ExportSection.
                val prepared = exporter.prepare(format, range) { session.progress = it }
                // A null result is shown as a plain message, not as an error, and no picker is
                // opened.
                if (prepared == null) {
                    session.message = "没有可导出的动态。"
                } else {
                    session.ready = prepared
                    // Saving does not happen here. It happens in saveLauncher's callback once the
                    // user picks a location.
                    saveLauncher.launch("我的动态.${prepared.format.extension}")
                }
            } catch (e: CancellationException) {
                session.message = "已取消导出。"
                // The exception is rethrown after setting the message so the coroutine still
                // finishes as cancelled. The generic catch below never sees it.
                throw e
            } catch (e: Exception) {
                session.message = e.message ?: "导出失败，请重试"
                session.error = true
            } finally {
                // This runs after success, failure and cancellation alike, so the busy state is
                // always cleared.
                session.busy = false
            }
        }
    }

    // The dialog opens on the initial day. The picked date is rebuilt on a cleared Calendar, so
    // its time fields are zero. That makes it local midnight, which matches startOfDay. The month
    // is zero-based in both the dialog and Calendar, so it is passed through unchanged.
    fun pickDay(initial: Long, onPicked: (Long) -> Unit) {
        val calendar = Calendar.getInstance().apply { timeInMillis = initial }
        DatePickerDialog(
            context,
            { _, year, month, day ->
                onPicked(Calendar.getInstance().apply { clear(); set(year, month, day) }.timeInMillis)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    SettingsPageFrame(title = "导出我的动态", onNavigateBack = onNavigateBack) {
        // onExport reuses a prepared file if one exists and only generates when none does.
        // onRegenerate always prepares the file again.
        ExportSection(
            isPro = isPro,
            onUpgrade = { ProActivity.open(context, MembershipEntrySource.FEATURE_PAYWALL) },
            busy = session.busy,
            progress = session.progress,
            onCancel = { session.job?.cancel() },
            message = session.message,
            error = session.error,
            format = format,
            chooseDates = chooseDates,
            startDay = startDay,
            endDay = endDay,
            ready = session.ready != null,
            dateRangeRequest = dateRangeRequest,
            onFormat = {
                // A prepared file of the other format no longer matches the choice.
                if (session.ready?.format != it) session.clear()
                format = it
            },
            onChooseDates = {
                session.clear()
                chooseDates = it
                if (it) scope.launch { dateRangeRequest.bringIntoView() }
            },
            onPickStart = { pickDay(startDay) { day -> session.clear(); startDay = day } },
            onPickEnd = { pickDay(endDay) { day -> session.clear(); endDay = day } },
            onExport = {
                val prepared = session.ready
                if (prepared != null) saveLauncher.launch("我的动态.${prepared.format.extension}") else generate()
            },
            onRegenerate = { generate() },
        )
    }
}

/**
 * Zeroes the hour, minute, second and millisecond in the default time zone, which gives the local
 * midnight at the start of that day.
 */
private fun startOfDay(millis: Long): Long = Calendar.getInstance().apply {
    timeInMillis = millis
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

/** One export format choice; the selected card is outlined in the accent. */
@Composable
internal fun ExportFormatCard(
    format: DiaryExportFormat,
    title: String,
    subtitle: String,
    selected: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only the selected card gets the 1.5dp primary border. When enabled is false, clicks are
    // ignored but the card is still drawn.
    Surface(
        modifier = modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = if (selected) BorderStroke(1.5.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        Column(Modifier.padding(16.dp)) {
            // The small badge shows the format's extension in upper case.
            Text(
                format.extension.uppercase(),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
            )
        }
    }
}

/** A title and a line under it, with a switch at the end. */
@Composable
internal fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the texts fill the remaining width, which pushes the switch to the end
        // of the row.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = wqyMicrohei)
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
            )
        }
        // When enabled is false, the switch shows its state but takes no input.
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}

/** A labelled date box; tapping it opens the picker. */
@Composable
internal fun DateSelector(
    label: String,
    day: Long,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The half-transparent surfaceVariant fill sets the date box apart from the cards. Taps go to
    // onClick only while enabled.
    Surface(
        modifier = modifier.clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp)) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontFamily = wqyMicrohei,
            )
            // The day is formatted as year-month-day in the default locale and time zone, with a
            // new formatter on each composition.
            Text(
                SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(day)),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}
