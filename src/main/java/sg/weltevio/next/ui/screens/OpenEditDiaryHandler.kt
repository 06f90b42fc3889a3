package sg.weltevio.next.ui.screens

import android.content.Context

/**
 * Opens [EditDiaryActivity] for the given diary [oid].
 */
internal class OpenEditDiaryHandler(private val context: Context) : (String) -> Unit {

    /**
     * As a (String) -> Unit, an instance can be passed wherever an oid callback is expected.
     */
    override operator fun invoke(oid: String) = EditDiaryActivity.open(context, oid)
}
