/*
 * Holds back an action until the user is unlocked and then runs it on the main thread, passing it
 * the activity most recently created or resumed in the app while it waited. Activity lifecycle
 * callbacks track that activity until the action runs. The unlock check and a receiver for
 * ACTION_USER_UNLOCKED are handed to UnlockStartup.
 */
package net.renvezo.galaxyglass

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import java.lang.ref.WeakReference

/** Starts host work once the user is unlocked, on the main thread. */
object HostStartupGate {
    /**
     * A missing UserManager gives null, which counts as unlocked.
     */
    fun unlocked(context: Context): Boolean =
        context.getSystemService(UserManager::class.java)?.isUserUnlocked != false

    /**
     * Runs action at once when the user is unlocked, else after ACTION_USER_UNLOCKED. It is handed
     * the app's latest live activity seen while waiting, or null.
     */
    fun whenUnlocked(app: Application, action: (activity: Activity?) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        // Held weakly, so waiting never keeps an activity alive.
        var latest = WeakReference<Activity>(null)
        val activities = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                latest = WeakReference(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                latest = WeakReference(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Cleared only when the tracked activity is the one destroyed, so losing an older
                // activity keeps a newer one.
                if (latest.get() === activity) latest = WeakReference(null)
            }

            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        }
        // Unregisters the callbacks before acting, so the activity handed over can no longer
        // change, and drops it if already destroyed.
        val ready = {
            app.unregisterActivityLifecycleCallbacks(activities)
            action(latest.get()?.takeUnless { it.isDestroyed })
        }
        app.registerActivityLifecycleCallbacks(activities)
        UnlockStartup({ unlocked(app) }) { check ->
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) = check()
            }
            // Passing the main handler makes onReceive, and so check, run on the main thread.
            app.registerReceiver(
                receiver,
                IntentFilter(Intent.ACTION_USER_UNLOCKED),
                null,
                main,
                Context.RECEIVER_NOT_EXPORTED,
            )
            // Returns the matching unregister step.
            return@UnlockStartup { app.unregisterReceiver(receiver) }
        }.run {
            // Called at once when already on the main looper, otherwise posted to it.
            if (Looper.myLooper() == main.looper) ready() else main.post(ready)
        }
    }
}
