package sg.weltevio.next.ui.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class ProductFeedbackDrainJob {
    private var current: Job? = null

    /**
     * Clearing current before cancelling makes the job's finally check fail, so a cancelled drain
     * never calls onFinished.
     */
    fun cancel() {
        val job = current
        current = null
        job?.cancel()
    }

    fun launch(
        scope: CoroutineScope,
        drain: suspend () -> Unit,
        onFinished: () -> Unit,
    ) {
        // A launch while a drain is still active is ignored, so at most one runs.
        if (current?.isActive == true) return
        // Started lazily so that `current` is assigned before the body can run.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                drain()
            } finally {
                // Only the job that is still current clears itself and reports completion.
                if (current === coroutineContext[Job]) {
                    current = null
                    onFinished()
                }
            }
        }
        current = job
        job.start()
    }
}
