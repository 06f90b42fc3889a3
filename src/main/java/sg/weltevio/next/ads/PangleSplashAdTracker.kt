/*
 * Maps each call onto one AdTracker.track call, renaming errorCode, errorMsg and extra to
 * failureCode, failureMessage and payload.
 */
package sg.weltevio.next.ads

/**
 * Splash-ad events for [AdTracker], all under the splash placement.
 */
internal object PangleSplashAdTracker {

    /**
     * Left at their defaults, extra sends an empty payload and both failure fields go as null.
     */
    fun trackSplash(
        requestId: String,
        codeId: String,
        event: String,
        extra: Map<String, Any?> = emptyMap(),
        errorCode: String? = null,
        errorMsg: String? = null,
    ) {
        AdTracker.track(
            requestId = requestId,
            event = event,
            placement = AdTracker.PLACEMENT_SPLASH,
            codeId = codeId,
            failureCode = errorCode,
            failureMessage = errorMsg,
            payload = extra,
        )
    }
}
