/*
 * Adapts openEnvelopeDetail into a one-argument function of an EnvelopeOpenRequest by fixing every
 * other argument at construction, so callers supply only the request each time.
 */
package sg.weltevio.next.ui.components

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import sg.weltevio.next.data.repository.DiaryRepository

/**
 * Holds the state and launcher by reference, so every invocation passes openEnvelopeDetail the
 * same state object and the same launcher rather than copies.
 */
internal class EnvelopeOpenHandler1(
    private val diaryOid: String,
    private val scope: CoroutineScope,
    private val context: Context,
    private val sourceView: View,
    private val diaryRepository: DiaryRepository,
    private val activeOpenRequestState: MutableState<Pair<String, EnvelopeOpenRequest>?>,
    private val detailLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : (EnvelopeOpenRequest) -> Unit {
    /**
     * diaryOid goes in as kind and activeOpenRequestState as historyOpen; the result is whatever
     * openEnvelopeDetail returns, which the function type fixes as Unit.
     */
    override fun invoke(request: EnvelopeOpenRequest) = openEnvelopeDetail(
        scope = scope,
        context = context,
        view = sourceView,
        repository = diaryRepository,
        historyOpen = activeOpenRequestState,
        detailLauncher = detailLauncher,
        kind = diaryOid,
        request = request
    )
}
