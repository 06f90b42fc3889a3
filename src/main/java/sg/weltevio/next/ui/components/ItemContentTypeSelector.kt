/*
 * Turns a per-file content-type function into an index-based one by looking up files[index], so an
 * index outside the list throws.
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.domain.model.LocalZipFile

internal fun ItemContentTypeSelector(
    files: List<LocalZipFile>,
    contentType: (LocalZipFile) -> Any?
): (Int) -> Any? = { contentType(files[it]) }
