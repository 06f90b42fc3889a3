package sg.weltevio.next.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import java.lang.ref.WeakReference

/**
 * Remembers the activity currently in the foreground, so ads shown after a delay (such as the
 * echo-exit interstitial) have an activity to show on. Only a weak reference is kept.
 */
object AppForegroundActivity {

    @Volatile
    private var current: WeakReference<ComponentActivity>? = null

    @Volatile
    private var started: WeakReference<Activity>? = null

    @Volatile
    private var installed = false

    fun install(application: Application) {
        if (installed) return
        installed = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                if (activity is ComponentActivity) current = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                if (current?.get() === activity) current = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) {
                started = WeakReference(activity)
            }
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    /** The resumed activity, or null when none is in the foreground or it is finishing. */
    fun get(): ComponentActivity? = current?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    /** The activity started last: on a return from the background, the one coming to the front. */
    fun lastStarted(): Activity? = started?.get()
}
