/*
 * Wraps DiaryDetailActivity.open as a (diaryOid, extra) callback bound to one Context, and passes
 * a null extra through unchanged.
 */
package sg.weltevio.next.ui.screens

import android.content.Context

internal class OpenDiaryDetailAction(
    private val context: Context,
) : (String, String?) -> Unit {
    override fun invoke(diaryOid: String, extra: String?) {
        DiaryDetailActivity.open(context, diaryOid, extra)
    }
}
