/*
 * Builds the client context attached to feedback. App and OS versions, device, locale, timezone
 * and timestamp come from constants and platform defaults. Breadcrumbs and crash reports come from
 * the injected diagnostics store. The screen name first passes through
 * FeedbackDiagnosticsSanitizer, and the store flavor comes from a provider lambda that defaults to
 * "default".
 */
package sg.weltevio.next.data.local

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import sg.weltevio.next.data.model.FeedbackClientContextDto

class FeedbackClientContextFactory(
    private val diagnosticsStore: FeedbackDiagnosticsStore,
    private val storeFlavorProvider: () -> String = { "default" }
) {
    // The single referenceTimeMillis drives both occurredAt and the breadcrumb snapshot, so they
    // agree.
    fun create(
        screen: String,
        referenceTimeMillis: Long = System.currentTimeMillis(),
        ownerId: String? = null
    ): FeedbackClientContextDto {
        // Cleaned to at most 96 characters and reused as both screen and page.
        val safeScreen = FeedbackDiagnosticsSanitizer.safeCode(screen, 96)
        // The device model joins the trimmed manufacturer and model, drops blanks and an exact
        // duplicate, and falls back to "unknown" when both are blank. diagnosticsConsent is set to
        // true here.
        return FeedbackClientContextDto(
            appVersion = "0.9.16",
            appBuild = "46",
            osVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
            deviceModel = listOf(Build.MANUFACTURER.trim(), Build.MODEL.trim())
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" ")
                .ifBlank { "unknown" },
            locale = Locale.getDefault().toLanguageTag(),
            timezone = TimeZone.getDefault().id,
            occurredAt = isoTimestamp(referenceTimeMillis),
            screen = safeScreen,
            page = safeScreen,
            storeFlavor = storeFlavorProvider(),
            diagnosticsConsent = true,
            breadcrumbs = diagnosticsStore.snapshot(referenceTimeMillis),
            crashReports = diagnosticsStore.crashReportsSnapshot(ownerId)
        )
    }

    companion object {
        /**
         * Formats in UTC with milliseconds, and XXX renders the zero offset as Z, so 0 gives
         * 1970-01-01T00:00:00.000Z. A fresh SimpleDateFormat on each call avoids sharing that
         * non-thread-safe class.
         */
        fun isoTimestamp(timeMillis: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date(timeMillis))
    }
}
