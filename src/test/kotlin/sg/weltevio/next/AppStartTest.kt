package sg.weltevio.next

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import sg.weltevio.next.ui.start.StandInRule
import sg.weltevio.next.ui.start.mainActivityRule

/**
 * The start command (README): the backend stand-in with its default settings, then MainActivity as
 * the launcher starts it. Once the screen settles, its texts are printed and it is drawn to
 * target/start.png, windows (the activity, then any dialog) in order.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    private val standIn = StandInRule(onboardingChat = true)
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)

    @Test
    fun start() {
        // Settled: the same texts over three half seconds in a row.
        var seen = emptyList<String>()
        var same = 0
        compose.waitUntil(30_000) {
            compose.mainClock.advanceTimeBy(500)
            shadowOf(Looper.getMainLooper()).idle()
            val now = texts()
            same = if (now.isNotEmpty() && now == seen) same + 1 else 0
            seen = now
            same >= 3
        }
        println("== screen texts ==")
        seen.forEach(::println)
        val file = File("target/start.png")
        draw(file)
        println("== screenshot: ${file.absolutePath}")
    }

    private fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).forEach(::walk)
        return out.filter { it.isNotBlank() }
    }

    /** Draws every window on screen in its place, dimming below a dialog as the system does. */
    @Suppress("UNCHECKED_CAST")
    private fun draw(file: File) {
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<View>
        for (view in views.filter { it.isShown }) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            if (view !== decor && params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) {
                canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            }
            val at = IntArray(2).also(view::getLocationOnScreen)
            // Robolectric places no window: a dialog goes where its gravity (centre) puts it.
            if (view !== decor && params != null && params.gravity and Gravity.CENTER == Gravity.CENTER) {
                at[0] = (decor.width - view.width) / 2
                at[1] = (decor.height - view.height) / 2
            }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
