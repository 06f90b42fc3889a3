/*
 * Hosts a WebView screen in one of two modes, chosen by the launch intent: a plain page with the
 * default client, or a next-step page bound to an account oid and guarded by NextStepUrlPolicy
 * through BrowserWebViewClient. For a next-step page, onCreate checks the handoff URL and the
 * stored account before showing anything. It then keeps watching the account and closes the screen
 * once the account changes. currentOwnerOid and nextStepOwnerOid are the state the client reads on
 * each request, and failNextStep is the exit it calls on a rejection or load error.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import sg.weltevio.next.NextApplication
import sg.weltevio.next.data.api.NetworkModule
import sg.weltevio.next.domain.model.NextStepUrlPolicy

class WebViewActivity : ComponentActivity() {
    /**
     * Latches after the first failure, so several callbacks for one bad load show one toast and
     * call finish once.
     */
    private var nextStepFailed = false

    @Volatile
    var currentOwnerOid: String? = null
        private set

    /**
     * Null for a plain page. For a next-step page, this is the oid that every later account value
     * is compared with.
     */
    var nextStepOwnerOid: String? = null
        private set

    var browser: WebView? = null

    /** Stops and destroys the WebView, then clears any next-step cookie. */
    override fun onDestroy() {
        browser?.let { webView ->
            webView.stopLoading()
            webView.destroy()
        }
        browser = null
        // Only a next-step screen clears the cookie; a plain page leaves it alone.
        if (nextStepOwnerOid != null) clearNextStepCookie()
        super.onDestroy()
    }

    fun failNextStep() {
        if (nextStepFailed || isFinishing) return
        nextStepFailed = true
        browser?.stopLoading()
        Toast.makeText(this, "下一步暂时无法打开，请从小客服重新进入。", Toast.LENGTH_SHORT).show()
        finish()
    }

    fun clearNextStepCookie(onCleared: (() -> Unit)? = null) {
        // When the policy yields no cookie URL, nothing is cleared and onCleared is never called.
        val url = NextStepUrlPolicy(NetworkModule.BASE_URL).cookieUrl() ?: return
        // An empty value with Max-Age=0 expires the cookie. The same name and Path make it
        // overwrite the stored one.
        val cookie = "__Secure-53hz_next_step=; Path=/next-step/; Max-Age=0; Secure; HttpOnly; SameSite=Lax"
        // flush and onCleared run in the callback, only after the set has completed.
        CookieManager.getInstance().setCookie(url, cookie) { _ ->
            CookieManager.getInstance().flush()
            onCleared?.invoke()
        }
    }

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_NEXT_STEP_OWNER = "extra_next_step_owner"

        fun nextStepIntent(context: Context, url: String, ownerOid: String, title: String = "下一步"): Intent =
            Intent(context, WebViewActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_NEXT_STEP_OWNER, ownerOid)

        /**
         * No owner extra is set, so onCreate takes the plain path with no policy.
         */
        fun open(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title),
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val ownerOid = intent.getStringExtra(EXTRA_NEXT_STEP_OWNER)
        nextStepOwnerOid = ownerOid

        if (ownerOid == null) {
            showBrowser(url, title, policy = null)
            return
        }

        val policy = NextStepUrlPolicy(NetworkModule.BASE_URL)
        // A blank owner, or a handoff URL the policy rejects, ends the screen before any content
        // is set.
        if (ownerOid.isBlank() || !policy.validHandoff(url)) {
            failNextStep()
            return
        }
        lifecycleScope.launch {
            val store = (application as NextApplication).userStore
            val accountChanges = store.userOid
            // The current account decides the first check. A different account, or none, fails the
            // step without loading the page.
            currentOwnerOid = accountChanges.first()
            if (currentOwnerOid != ownerOid) {
                failNextStep()
                return@launch
            }
            showBrowser(url, title, policy)
            // Collection lasts for the screen's lifetime, and an emission equal to ownerOid leaves
            // the page open. currentOwnerOid is updated before the check, so the client already
            // blocks requests for a new account while this branch closes the screen without the
            // failure toast.
            accountChanges.collect { oid ->
                currentOwnerOid = oid
                if (oid != ownerOid) {
                    browser?.stopLoading()
                    clearNextStepCookie()
                    finish()
                }
            }
        }
    }

    private fun showBrowser(url: String, title: String, policy: NextStepUrlPolicy?) {
        // Reached at most once per onCreate, on whichever path shows the page.
        setContent {
            ShowBrowserContent(title, this, policy, url)
        }
    }
}

/**
 * The page under the app bar. A next-step page goes through [BrowserWebViewClient] and its policy;
 * a plain page (no policy) loads with the default client.
 */
@Composable
private fun ShowBrowserContent(
    title: String,
    activity: WebViewActivity,
    policy: NextStepUrlPolicy?,
    url: String,
) {
    // The Scaffold padding keeps the WebView below the app bar.
    Scaffold(topBar = { WebViewActivityAppBar(title, activity) }) { padding ->
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(padding),
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // The launch URL is also handed to the client, which passes it to the policy's
                    // navigation check.
                    webViewClient = if (policy != null) BrowserWebViewClient(activity, policy, url) else WebViewClient()
                    // Kept on the activity, which stops and destroys it in onDestroy.
                    activity.browser = this
                    loadUrl(url)
                }
            },
        )
    }
}
