/*
 * Tests ConfigProvider's "config" snapshot and its "report_status" call. SignedLegacyPackages
 * decides which legacy packages pass the certificate check, and LegacyHomeProvider counts how
 * often its settings are read. Both keep state in companion objects, so setUp clears that state,
 * sets up a fresh ConfigProvider and binds HOST_UID to the system UI package before each test.
 * Calls that need a chosen caller go through callAs, and calls made as the test itself go through
 * config().
 */
package net.renvezo.galaxyglass

import android.app.ApplicationPackageManager
import android.content.AttributionSource
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowBinder

/** Device state for the tests: the listed legacy packages carry the certificate the import expects. */
@Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
class SignedLegacyPackages : ShadowApplicationPackageManager() {
    /**
     * Answers true only for names in signed, whatever certificate and type are asked for, so a
     * test picks which package passes by adding it to that set.
     */
    @Implementation
    protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int) =
        packageName in signed

    companion object {
        /**
         * Shared by every test in the process; setUp clears it so a name added by one test cannot
         * leak into the next.
         */
        val signed = mutableSetOf<String>()
    }
}

/** The older home module's export provider. */
class LegacyHomeProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Counts every call, whatever its method, so tests can tell whether the import happened once
     * or not at all. It always returns the same three settings.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        calls++
        return Bundle().apply {
            // False here while the tests store true on their own side, so a true snapshot shows
            // that the own value won.
            putBoolean("glass_quick", false)
            putBoolean("glass_notifications", true)
            putInt("glass_strength", 30)
        }
    }
    /**
     * Only call is exercised; the other operations return null or zero.
     */
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        /**
         * Reset to 0 in setUp.
         */
        var calls = 0
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SignedLegacyPackages::class])
class ConfigProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val authority = ConfigProvider.URI.authority!!
    private lateinit var provider: ConfigProvider
    private val modes get() = context.getSharedPreferences(ConfigProvider.PREFS, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // A new provider for each test, so no state held in memory carries over.
        provider = Robolectric.setupContentProvider(ConfigProvider::class.java, authority)
        SignedLegacyPackages.signed.clear()
        LegacyHomeProvider.calls = 0
        // Makes HOST_UID own the system UI package, so callAs with that uid and name passes the
        // owner check.
        shadowOf(context.packageManager).setPackagesForUid(HOST_UID, "com.android.systemui")
    }

    /**
     * Goes through the content resolver as the test's own process, so no calling uid is set.
     */
    private fun config() = context.contentResolver.call(ConfigProvider.URI, "config", null, null)!!

    private fun callAs(uid: Int, packageName: String, method: String, extras: Bundle?): Bundle {
        // Binder.getCallingUid inside the provider now returns uid. The finally block resets it,
        // so a later config() in the same test does not inherit it.
        ShadowBinder.setCallingUid(uid)
        try {
            // The AttributionSource carries the claimed package name beside the uid, so the
            // provider can check the two against each other.
            return provider.iContentProvider.call(
                AttributionSource(uid, packageName, null), authority, method, null, extras,
            )
        } finally {
            ShadowBinder.reset()
        }
    }

    /**
     * Registers the authority as owned by owner, then creates the provider under that authority.
     * Passing another owner makes the right authority belong to the wrong package.
     */
    private fun installLegacyHome(owner: String = "com.example.oneuihometweaks") {
        shadowOf(context.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            this.authority = "com.example.oneuihometweaks.config"
            packageName = owner
            name = LegacyHomeProvider::class.java.name
        })
        Robolectric.setupContentProvider(LegacyHomeProvider::class.java, "com.example.oneuihometweaks.config")
    }

    @Test
    fun configSnapshotNormalizesTheSettingsAfterTheImport() {
        // Out of range on purpose: strength 140 comes back as 100, and tint 62 comes back as 60.
        modes.edit().putBoolean("glass_quick", true).putInt("glass_strength", 140).putInt("glass_tint", 62).apply()

        val snapshot = config()

        // No older module is installed, so both sources count as imported and unset flags are off.
        assertTrue(snapshot.getBoolean("glass_quick"))
        assertFalse(snapshot.getBoolean("glass_notifications"))
        assertFalse(snapshot.getBoolean("glass_capture_controls"))
        assertEquals(100, snapshot.getInt("glass_strength"))
        assertEquals(60, snapshot.getInt("glass_tint"))
        assertFalse(GlassSettings.pending(context))

        // The master switch overrides the stored glass_quick value of true.
        modes.edit().putBoolean("enabled", false).apply()
        assertFalse(config().getBoolean("glass_quick"))
    }

    @Test
    fun olderHomeSettingsAreImportedOnceAndNeverOverwriteOwnOnes() {
        // Signed and owned by the expected package, so the import is allowed.
        SignedLegacyPackages.signed += "com.example.oneuihometweaks"
        installLegacyHome()
        modes.edit().putBoolean("glass_quick", true).apply()

        val first = config()
        val second = config()

        // One call over two snapshots shows the import runs once. glass_quick stays true although
        // the legacy provider says false, and notifications and strength 30 come from the import.
        assertEquals(1, LegacyHomeProvider.calls)
        assertTrue(first.getBoolean("glass_quick"))
        assertTrue(first.getBoolean("glass_notifications"))
        assertEquals(30, first.getInt("glass_strength"))
        assertEquals(first.getBoolean("glass_notifications"), second.getBoolean("glass_notifications"))
        assertTrue(modes.getBoolean("imported_home", false))
    }

    @Test
    fun unverifiedOlderModuleIsNotImportedAndStaysPending() {
        // A provider of that authority owned by another package is refused.
        SignedLegacyPackages.signed += "com.example.oneuihometweaks"
        // The authority is right but its owner is not, so nothing is imported and the settings
        // stay pending.
        installLegacyHome(owner = "com.example.other")
        assertFalse(config().getBoolean("glass_notifications"))
        assertTrue(GlassSettings.pending(context))

        // So is the right package without the expected certificate.
        shadowOf(context.packageManager).removeProvider(
            ComponentName("com.example.other", LegacyHomeProvider::class.java.name),
        )
        SignedLegacyPackages.signed.clear()
        installLegacyHome()
        config()
        // Zero calls: without the certificate, the provider is never contacted.
        assertEquals(0, LegacyHomeProvider.calls)
        assertTrue(GlassSettings.pending(context))
    }

    @Test
    fun listedHostReportsItsFeatureState() {
        // The state, detail and version are stored under keys of the form host.feature.
        callAs(HOST_UID, "com.android.systemui", "report_status", report("glass_quick", "DRAWN"))

        val status = context.getSharedPreferences("host_status", Context.MODE_PRIVATE)
        assertEquals("DRAWN", status.getString("com.android.systemui.glass_quick.state", null))
        assertEquals("tiles", status.getString("com.android.systemui.glass_quick.detail", null))
        assertEquals(75, status.getInt("com.android.systemui.glass_quick.version", 0))
    }

    @Test
    fun reportsFromUnknownCallersOrFeaturesAreRefused() {
        // This uid owns only a package that is not listed, so even a valid report is refused.
        shadowOf(context.packageManager).setPackagesForUid(OTHER_UID, "com.example.other")
        assertThrows(SecurityException::class.java) {
            callAs(OTHER_UID, "com.example.other", "report_status", report("glass_quick", "DRAWN"))
        }
        // A listed package name that the calling uid does not own is refused too.
        assertThrows(SecurityException::class.java) {
            callAs(OTHER_UID, "com.android.systemui", "config", null)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // A feature name in another form is refused, and so is a state outside the accepted
            // set.
            callAs(HOST_UID, "com.android.systemui", "report_status", report("Glass-Quick", "DRAWN"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            callAs(HOST_UID, "com.android.systemui", "report_status", report("glass_quick", "BROKEN"))
        }
        // The host extra must name the caller itself.
        assertThrows(IllegalArgumentException::class.java) {
            callAs(HOST_UID, "com.android.systemui", "report_status",
                report("glass_quick", "DRAWN").apply { putString("host", "com.sec.android.app.launcher") })
        }
        val status = context.getSharedPreferences("host_status", Context.MODE_PRIVATE)
        // None of the refused calls wrote anything.
        assertTrue(status.all.isEmpty())
    }

    /**
     * A valid report from the system UI. Tests change one field to see it refused.
     */
    private fun report(feature: String, state: String) = Bundle().apply {
        putString("host", "com.android.systemui")
        putString("feature", feature)
        putString("state", state)
        putString("detail", "tiles")
        putInt("version", 75)
    }

    private companion object {
        /**
         * Two distinct app uids; setUp binds HOST_UID, and
         * reportsFromUnknownCallersOrFeaturesAreRefused binds OTHER_UID.
         */
        const val HOST_UID = 10123
        const val OTHER_UID = 10456
    }
}
