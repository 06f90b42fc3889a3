/*
 * Shows a full-screen membership feature intro carousel in Compose, drawn edge to edge behind
 * transparent system bars. Callers go through open, which stores the start page in the intent and,
 * for a non-empty list, also stores the slides as Gson JSON. onCreate reads both back and passes
 * them to MembershipFeatureIntroScreen, whose close callback finishes the activity. Slides that
 * are missing or fail to parse reach the screen as null.
 */
package sg.weltevio.next.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import sg.weltevio.next.data.model.StorefrontFeatureIntroSlideDto
import sg.weltevio.next.ui.components.MembershipFeatureIntroScreen
import sg.weltevio.next.ui.theme.NextApkTheme

class MembershipFeatureIntroActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paint behind the system bars and render dark icons.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        configureSystemBars()

        // This is null when open left the extra out for a null or empty list, and also when the
        // JSON is malformed.
        val slides = decodeSlides(intent.getStringExtra(EXTRA_SLIDES))
        // Falls back to page 0 when the extra is missing; otherwise the value is passed on
        // unchanged.
        val initialPage = intent.getIntExtra(EXTRA_INITIAL_PAGE, 0)
        setContent {
            NextApkTheme {
                MembershipFeatureIntroScreen(
                    onClose = ::finish,
                    remoteSlides = slides,
                    startIndex = initialPage,
                )
            }
        }
    }

    private fun configureSystemBars() {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
        insetsController.isAppearanceLightNavigationBars = true
    }

    /**
     * Decodes a Gson-serialized storefront slide list. Returns null when the
     * input is null or blank, or on any parse failure.
     */
    private fun decodeSlides(raw: String?): List<StorefrontFeatureIntroSlideDto>? {
        if (raw.isNullOrBlank()) return null
        return runCatching {
            // SLIDES_TYPE keeps the List element type that erasure would lose, so Gson builds
            // StorefrontFeatureIntroSlideDto objects rather than generic maps.
            Gson().fromJson<List<StorefrontFeatureIntroSlideDto>>(raw, SLIDES_TYPE)
        }.getOrNull()
    }

    companion object {
        private const val EXTRA_SLIDES = "membership_feature_intro.slides"
        private const val EXTRA_INITIAL_PAGE = "membership_feature_intro.initial_page"

        private val SLIDES_TYPE: Type =
            object : TypeToken<List<StorefrontFeatureIntroSlideDto>>() {}.type

        /**
         * Launches the intro carousel. [slides] are passed through an intent
         * extra and left out when null/empty. [initialPage] is the slide to
         * open on.
         */
        fun open(
            context: Context,
            slides: List<StorefrontFeatureIntroSlideDto>?,
            initialPage: Int,
        ) {
            val intent = Intent(context, MembershipFeatureIntroActivity::class.java)
                .putExtra(EXTRA_INITIAL_PAGE, initialPage)
            // An empty list is dropped just like null, so the receiving side cannot tell the two
            // apart.
            if (!slides.isNullOrEmpty()) {
                intent.putExtra(EXTRA_SLIDES, Gson().toJson(slides))
            }
            context.startActivity(intent)
        }
    }
}
