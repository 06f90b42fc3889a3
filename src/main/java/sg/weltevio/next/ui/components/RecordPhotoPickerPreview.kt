/*
 * Records a successful photo picker preview in the diagnostics store, tagging its phase with the
 * pager's current page, e.g. page_3; does nothing when the store is null.
 */
package sg.weltevio.next.ui.components

import androidx.compose.foundation.pager.PagerState
import sg.weltevio.next.data.local.FeedbackDiagnosticsStore

internal suspend fun recordPhotoPickerPreview(
    diagnostics: FeedbackDiagnosticsStore?,
    pagerState: PagerState
) {
    diagnostics?.record(
        category = "action",
        name = "photo_picker_preview",
        result = "success",
        metadata = mapOf("phase" to "page_${pagerState.currentPage}")
    )
}
