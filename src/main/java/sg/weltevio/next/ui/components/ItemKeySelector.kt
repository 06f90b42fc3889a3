/*
 * Turns a per-file key function into an index-based one by looking up files[index].
 */
package sg.weltevio.next.ui.components

import sg.weltevio.next.domain.model.LocalZipFile

internal fun ItemKeySelector(
    files: List<LocalZipFile>,
    key: (LocalZipFile) -> Any
): (Int) -> Any = { key(files[it]) }
