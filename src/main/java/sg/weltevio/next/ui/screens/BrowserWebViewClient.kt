/*
 * Enforces NextStepUrlPolicy on a next-step WebView and reports any breach, or any main-frame load
 * error, to WebViewActivity.failNextStep, which closes the screen. Every decision also requires
 * the activity's current account to still equal the next-step owner. If the account changes
 * mid-session, the next request is refused.
 */
package sg.weltevio.next.ui.screens

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import sg.weltevio.next.domain.model.NextStepUrlPolicy
import java.io.ByteArrayInputStream

internal class BrowserWebViewClient(
    private val activity: WebViewActivity,
    private val policy: NextStepUrlPolicy,
    private val url: String,
) : WebViewClient() {

    /**
     * Main-frame check: the account must match, and the policy must accept the URL and method
     * relative to the launch URL.
     */
    private fun allowed(request: WebResourceRequest): Boolean =
        activity.currentOwnerOid == activity.nextStepOwnerOid &&
            policy.allowsNavigation(request.url.toString(), request.method, url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Blocks subframe navigations and any main-frame navigation the policy rejects.
        val block = !request.isForMainFrame || !allowed(request)
        if (block) activity.failNextStep()
        return block
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // This runs off the UI thread. Subresources go through allowsResource, which gets no
        // launch URL; main frames reuse allowed.
        val allowed = activity.currentOwnerOid == activity.nextStepOwnerOid &&
            if (request.isForMainFrame) allowed(request)
            else policy.allowsResource(request.url.toString(), request.method)
        if (allowed) return null

        // failNextStep touches the WebView and the activity, so it is posted to the UI thread. A
        // blocked subresource only fails by itself and leaves the page open.
        if (request.isForMainFrame) activity.runOnUiThread { activity.failNextStep() }
        // The blocked request gets an empty 403 response instead of reaching the network.
        return WebResourceResponse(
            "text/plain",
            "utf-8",
            403,
            "Blocked",
            emptyMap(),
            ByteArrayInputStream(ByteArray(0)),
        )
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) activity.failNextStep()
    }

    override fun onReceivedHttpError(
        view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse,
    ) {
        // Subresource errors are ignored. A main-frame 404, for example, ends the step.
        if (request.isForMainFrame && errorResponse.statusCode >= 400) activity.failNextStep()
    }
}
