/*
 * Compose-observable feedback summary: availability and a needs-reply count, readable anywhere but
 * settable only within the module.
 */
package sg.weltevio.next.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class FeedbackThreadSummary internal constructor() {
    var available by mutableStateOf(false)
        internal set

    var needsReplyCount by mutableIntStateOf(0)
        internal set
}
