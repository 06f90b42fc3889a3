/*
 * Builds a no-argument click lambda that passes the given file's uri to onResult.
 */
package sg.weltevio.next.ui.components

import android.net.Uri
import sg.weltevio.next.domain.model.LocalZipFile

internal fun FileResultAction(
    onResult: (Uri) -> Unit,
    file: LocalZipFile
) = { onResult(file.uri) }
