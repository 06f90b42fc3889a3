/*
 * Renders one row of a lazy file list: it takes the file at index and hands ZipFileRow a click
 * action that reports that file's uri.
 */
package sg.weltevio.next.ui.components

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import sg.weltevio.next.domain.model.LocalZipFile

@Composable
internal fun LazyItemScope.ZipFileItem(
    files: List<LocalZipFile>,
    index: Int,
    primary: Color,
    onResult: (Uri) -> Unit
) {
    val file = files[index]
    // The remember call is keyed on onResult and file, so the same lambda is kept across
    // recompositions until either one changes.
    val onClick = remember(onResult, file) { FileResultAction(onResult, file) }
    ZipFileRow(file, primary, onClick)
}
