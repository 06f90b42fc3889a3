package sg.weltevio.next.ui.screens

import android.os.Looper
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.printToString
import org.robolectric.Shadows.shadowOf

fun ComposeTestRule.dumpOnFail(block: () -> Unit) {
    try { block() } catch (t: Throwable) {
        println("TOAST: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        try { println("TREE:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE)) } catch (e: Throwable) { println("no tree $e") }
        throw t
    }
}

/** Waits with the clock held, moving it one frame and running the main looper on each check. */
fun ComposeTestRule.waitByFrames(timeoutMillis: Long = 10_000, condition: () -> Boolean) = waitUntil(timeoutMillis) {
    mainClock.advanceTimeByFrame()
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

@OptIn(androidx.compose.runtime.ExperimentalComposeRuntimeApi::class)
fun probeIdle(tag: String) {
    val recs = androidx.compose.runtime.Recomposer.runningRecomposers.value.map { "${it.state}/${it.hasPendingWork}" }
    val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val f = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST") val views = (f.get(wmg) as List<android.view.View>)
    val roots = mutableListOf<String>()
    fun walk(v: android.view.View) {
        if (v is androidx.compose.ui.platform.ViewRootForTest) roots += "${v.javaClass.simpleName} pending=${v.hasPendingMeasureOrLayout} layoutReq=${v.view.isLayoutRequested} attached=${v.view.isAttachedToWindow} w=${v.view.width}"
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    views.forEach { walk(it) }
    println("PROBE $tag recomposers=$recs roots=$roots")
}
