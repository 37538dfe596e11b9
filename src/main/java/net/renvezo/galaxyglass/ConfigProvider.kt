/*
 * A content provider that does all its work through call() and exposes no rows. It lets only this
 * app's own uid or a verified host package in, then either returns a settings snapshot or records
 * a host's status report for one feature. "config" runs migration and then snapshot with the
 * binder identity cleared. "report_status" checks the extras and writes state, detail, boot count
 * and version into the private "host_status" preferences, under a key built from the calling
 * package and the feature. query and getType return null, and insert, update and delete throw.
 */
package net.renvezo.galaxyglass

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.provider.Settings

class ConfigProvider : ContentProvider() {
    override fun onCreate() = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val context = checkNotNull(context)
        val caller = Binder.getCallingUid()
        val packageName = callingPackage
        val self = caller == android.os.Process.myUid()
        val host = hostCaller(context, caller, packageName)
        // The caller is checked before the method name is read, so an unknown method from a
        // rejected caller gets SecurityException, not UnsupportedOperationException.
        if (!(self || host)) throw SecurityException("Unsupported caller")
        when (method) {
            "config" -> {
                // Settings are read under this provider's own identity, not the caller's.
                val identity = Binder.clearCallingIdentity()
                try {
                    // Migration runs before every snapshot, so each config call reads settings
                    // only after migrate has finished.
                    GlassSettings.migrate(context)
                    return GlassSettings.snapshot(context)
                } finally {
                    Binder.restoreCallingIdentity(identity)
                }
            }
            "report_status" -> {
                // Only a host may report, and its "host" extra must match its own calling package;
                // a call from this app's own uid passes the gate above but fails here with
                // IllegalArgumentException.
                require(host && packageName == extras?.getString("host"))
                requireNotNull(extras)
                val feature = requireNotNull(extras.getString("feature"))
                // For example "glass_dock" passes, while "Glass_dock", "glass_" or a 91-character
                // suffix fail, so the key below holds only the package name plus this restricted
                // text.
                require(FEATURE_PATTERN.matches(feature))
                // A missing state defaults to "ERROR", which is not in STATUS, so a report without
                // a state is rejected.
                val state = extras.getString("state", "ERROR")
                require(state in STATUS)
                val key = "$packageName.$feature"
                // apply() writes in the background; detail is cut to 512 characters, boot count is
                // -1 when the setting is absent, and a missing version is stored as 0.
                context.getSharedPreferences("host_status", Context.MODE_PRIVATE).edit()
                    .putString("$key.state", state)
                    .putString("$key.detail", extras.getString("detail").orEmpty().take(512))
                    .putInt("$key.boot", Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1))
                    .putInt("$key.version", extras.getInt("version"))
                    .apply()
            }
            else -> throw UnsupportedOperationException(method)
        }
        return Bundle.EMPTY
    }

    override fun getType(uri: Uri) = null
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = throw UnsupportedOperationException()

    companion object {
        const val PREFS = "modes"
        private val FEATURE_PATTERN = Regex("glass_[a-z0-9_]{1,90}")
        private val STATUS = setOf("OFF", "READY", "DRAWN", "CRASH_GUARD", "UNSUPPORTED", "FOUND", "NATIVE_BLUR", "REFRACTED")
        val URI: Uri = Uri.parse("content://net.glassmaker.galaxyglass.config/$PREFS")

        // A uid below 100000 belongs to user 0 only; the package must be in HOSTS and must also be
        // one of the packages the system lists for that uid.
        internal fun hostCaller(context: Context, caller: Int, packageName: String?) =
            caller / 100000 == 0 && packageName in GlassTargets.HOSTS &&
                context.packageManager.getPackagesForUid(caller)?.contains(packageName) == true
    }
}
