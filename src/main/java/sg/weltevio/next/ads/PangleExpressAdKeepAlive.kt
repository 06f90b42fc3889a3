package sg.weltevio.next.ads

import android.view.View
import com.bytedance.sdk.openadsdk.TTNativeExpressAd

/**
 * Keeps rendered express ads whose composable left the screen without the user closing them, so
 * the same slot (same requestId and codeId) shows the same ad again when it comes back instead of
 * loading a new one.
 */
object PangleExpressAdKeepAlive {

    private const val MAX_HELD = 48

    class HeldAd(
        val codeId: String?,
        val ad: TTNativeExpressAd,
        val view: View,
        val reportedLoaded: Boolean,
        val reportedShown: Boolean,
    )

    private val lock = Any()
    private val held = LinkedHashMap<String, HeldAd>()

    /**
     * Takes over a rendered ad. Without a requestId there is no slot to return to, so the ad is
     * destroyed. An ad already held for the slot is replaced and destroyed; past [MAX_HELD] the
     * oldest is destroyed.
     */
    fun hold(
        requestId: String?,
        codeId: String?,
        ad: TTNativeExpressAd,
        view: View,
        reportedLoaded: Boolean,
        reportedShown: Boolean,
    ) {
        val key = requestId?.takeIf { it.isNotBlank() }
        if (key == null) {
            ad.destroy()
            return
        }
        val dropped = ArrayList<HeldAd>()
        synchronized(lock) {
            held.remove(key)?.takeIf { it.ad !== ad }?.let { dropped.add(it) }
            held[key] = HeldAd(codeId, ad, view, reportedLoaded, reportedShown)
            while (held.size > MAX_HELD) {
                val eldest = held.keys.first()
                held.remove(eldest)?.let { dropped.add(it) }
            }
        }
        dropped.forEach { it.ad.destroy() }
    }

    /**
     * Hands back the ad held for [requestId] and removes it. An entry with another codeId is
     * destroyed and null is returned.
     */
    fun take(requestId: String?, codeId: String?): HeldAd? {
        val key = requestId?.takeIf { it.isNotBlank() } ?: return null
        val entry = synchronized(lock) { held.remove(key) } ?: return null
        if (entry.codeId != codeId) {
            entry.ad.destroy()
            return null
        }
        return entry
    }

    /** Drops and destroys the ad held for [requestId], if any. */
    fun discard(requestId: String?) {
        val key = requestId?.takeIf { it.isNotBlank() } ?: return
        synchronized(lock) { held.remove(key) }?.ad?.destroy()
    }
}
