/*
 * Sends a status bundle from the host process to the config provider's report_status call; report
 * is the form without a feature name. Any failure is logged as a warning and not thrown.
 */
package net.renvezo.galaxyglass

import android.content.Context
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.util.Log

object HostStatus {
    @JvmStatic
    fun report(context: Context?, state: String?, detail: String?) =
        reportFeature(context, null, state, detail)

    @JvmStatic
    @JvmOverloads
    fun reportFeature(
        context: Context?,
        feature: String?,
        state: String?,
        detail: String?,
        version: Int = 0,
    ) {
        // With no context, nothing is sent and nothing is logged.
        if (context == null) return
        // A null provider URI or a failing call both end in the warning below, which logs only the
        // exception class name.
        runCatching {
            val extras = Bundle().apply {
                putString("state", state)
                putString("detail", detail)
                putInt("pid", Process.myPid())
                putInt("version", version)
                putLong("elapsed", SystemClock.elapsedRealtime())
                putInt(
                    "boot",
                    Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1),
                )
                putString("host", context.packageName)
                feature?.let { putString("feature", it) }
            }
            context.contentResolver.call(ConfigProvider.URI!!, "report_status", null, extras)
        }.onFailure {
            Log.w("GalaxyGlassTools", "Status report unavailable: ${it.javaClass.simpleName}")
        }
    }
}
