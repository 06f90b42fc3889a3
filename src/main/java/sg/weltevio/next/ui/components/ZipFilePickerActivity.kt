/*
 * Lets the user choose a ZIP file and returns it to the caller as an activity result. The activity
 * hosts a Compose screen that queries MediaStore once, on an IO thread, for ZIP files. A spinner
 * shows until the query ends; then the screen shows either a message with a button or a list of
 * rows. A tap on a row, or a file picked in the system document picker, ends the activity with the
 * Uri as result data plus a read grant. The close button in the top bar ends it with
 * RESULT_CANCELED.
 */
package sg.weltevio.next.ui.components

import android.app.Activity
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.format.DateFormat
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sg.weltevio.next.domain.model.LocalZipFile
import sg.weltevio.next.ui.theme.NextApkTheme
import sg.weltevio.next.ui.theme.wqyMicrohei

/** MIME types handed to the system document picker when the user picks a ZIP directly. */
internal val ZIP_MIME_TYPES = arrayOf("application/zip", "application/x-zip-compressed")

/**
 * ZIP 文件选择页：列出设备上的 ZIP 文件，选中后把 Uri 作为 data 回传；找不到时可改用系统文件选择器。
 */
class ZipFilePickerActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            NextApkTheme {
                // Each callback sets the result before finish so the caller receives it;
                // FLAG_GRANT_READ_URI_PERMISSION on the result intent lets the caller open the
                // returned Uri.
                ZipFilePickerScreen(
                    onResult = { uri ->
                        setResult(
                            Activity.RESULT_OK,
                            Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        )
                        finish()
                    },
                    onClose = {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                )
            }
        }
    }

    // Callers start the activity with createIntent and read the result with parseResultUri. A
    // cancelled result carries no intent, so parseResultUri returns null for it.
    companion object {
        fun createIntent(context: Context): Intent = Intent(context, ZipFilePickerActivity::class.java)

        /** The picked ZIP's Uri from a result intent, or null when there is none. */
        fun parseResultUri(data: Intent?): Uri? = data?.data
    }
}

/**
 * The screen has three states: loading, no files, or a list. It reports a pick through onResult
 * and a close through onClose.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ZipFilePickerScreen(onResult: (Uri) -> Unit, onClose: () -> Unit) {
    val context = LocalContext.current
    val primary = MaterialTheme.colorScheme.primary
    // Null means the query has not finished; an empty list means it finished and found nothing.
    var files by remember { mutableStateOf<List<LocalZipFile>?>(null) }
    // A null result (the user backed out of the system picker) keeps this page open.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onResult(uri)
    }
    // Runs once when the screen enters composition. Any exception from the query becomes an empty
    // list, so a failed query shows the empty state instead of ending the screen.
    LaunchedEffect(Unit) {
        files = withContext(Dispatchers.IO) { runCatching { queryZipFiles(context) }.getOrDefault(emptyList()) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = ZipFilePickerSingletons.zipPickerTitle,
                navigationIcon = { IconButton(onClick = onClose, content = ZipFilePickerSingletons.zipPickerCloseIcon) },
                actions = { ZipFallbackButton(launcher, primary) }
            )
        }
    ) { padding ->
        val list = files
        // The list is read once into a local value so the null and empty checks and the rows all
        // see the same list.
        when {
            list == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            list.isEmpty() -> Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "没有在设备上找到 ZIP 文件",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    fontFamily = wqyMicrohei
                )
                // Opens the same system picker as the top-bar action, limited to the two ZIP MIME
                // types.
                Button(
                    onClick = { launcher.launch(ZIP_MIME_TYPES) },
                    modifier = Modifier.padding(top = 16.dp),
                    content = ZipFilePickerSingletons.pickZipDirectlyLabel
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                // The list shows the hint row first, then one row for each file, then a spacer for
                // the navigation bar.
                item(content = ZipFilePickerSingletons.zipPickerHintItem)
                // The key lambda picks each file's MediaStore id, and all file rows share one
                // content type.
                items(
                    count = list.size,
                    key = ItemKeySelector(list) { it.id },
                    contentType = ItemContentTypeSelector(list) { "zip" }
                ) { index -> ZipFileItem(list, index, primary, onResult) }
                item(content = ZipFilePickerSingletons.zipPickerNavBarSpacerItem)
            }
        }
    }
}

/** One ZIP file: its name, then size and date; a tap picks it. */
@Composable
internal fun ZipFileRow(file: LocalZipFile, primary: Color, onClick: () -> Unit) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp)
    ) {
        Text(text = file.fileName, color = primary, fontSize = 15.sp, fontFamily = wqyMicrohei)
        // dateAdded holds seconds and DateFormat takes milliseconds, hence the factor of 1000: 60
        // becomes 60000. The size is shown in short form, with a unit.
        Text(
            text = Formatter.formatShortFileSize(context, file.size) + " · " +
                DateFormat.format("yyyy-MM-dd HH:mm", file.dateAdded * 1000L),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontSize = 12.sp,
            fontFamily = wqyMicrohei
        )
    }
}

/** ZIP files MediaStore knows of, newest first. */
private fun queryZipFiles(context: Context): List<LocalZipFile> {
    // Searches the "external" volume; each row's Uri is built from this same collection.
    val collection = MediaStore.Files.getContentUri("external")
    val projection = arrayOf(
        MediaStore.Files.FileColumns._ID,
        MediaStore.Files.FileColumns.DISPLAY_NAME,
        MediaStore.Files.FileColumns.MIME_TYPE,
        MediaStore.Files.FileColumns.DATE_ADDED,
        MediaStore.Files.FileColumns.SIZE
    )
    // A file matches when its MIME type is exactly application/zip or its display name ends in
    // .zip. The name test lets files with another MIME type show up.
    val selection = "${MediaStore.Files.FileColumns.MIME_TYPE} = ? OR ${MediaStore.Files.FileColumns.DISPLAY_NAME} LIKE ?"
    val args = arrayOf("application/zip", "%.zip")
    val result = mutableListOf<LocalZipFile>()
    // When query returns null the result stays empty; use closes the cursor after the loop, even
    // if the loop throws.
    context.contentResolver.query(
        collection, projection, selection, args, "${MediaStore.Files.FileColumns.DATE_ADDED} DESC"
    )?.use { cursor ->
        val idCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID)
        // getColumnIndexOrThrow throws if a column is absent, and the caller's runCatching turns
        // that into an empty list.
        val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME)
        val mimeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)
        val dateCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED)
        val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE)
        while (cursor.moveToNext()) {
            // The item Uri is the collection Uri with this id appended.
            val id = cursor.getLong(idCol)
            // A null name becomes an empty string and a null MIME type becomes application/zip, so
            // no row is skipped for missing metadata.
            result += LocalZipFile(
                id = id,
                uri = ContentUris.withAppendedId(collection, id),
                fileName = cursor.getString(nameCol).orEmpty(),
                mimeType = cursor.getString(mimeCol) ?: "application/zip",
                dateAdded = cursor.getLong(dateCol),
                size = cursor.getLong(sizeCol)
            )
        }
    }
    // Files come back in cursor order, which is DATE_ADDED descending, so the newest file is
    // first.
    return result
}
