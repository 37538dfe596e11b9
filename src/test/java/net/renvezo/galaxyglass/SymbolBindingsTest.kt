/*
 * Tests of the module's symbol bindings. GenerationStore must round-trip a bindings map and reject
 * bytes whose header names another module version. The other tests load the module in a simulated
 * SystemUI process and reach DexSymbols by reflection through the module's own class loader. They
 * register whenPrepared and whenDiscovered callbacks and wait for the flags with Device.settle.
 * The device fingerprint decides whether preparation completes at once or only after the bindings
 * provider answers.
 */
package net.renvezo.galaxyglass

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Bundle
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import net.renvezo.galaxyglass.compat.BindingsProvider
import net.renvezo.galaxyglass.compat.DexKitConfig
import net.renvezo.galaxyglass.compat.GenerationStore
import net.renvezo.galaxyglass.example.CallerIdentityResolver
import net.renvezo.galaxyglass.example.Device
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A bindings provider of an older module build. */
class OlderModuleBindings : ContentProvider() {
    override fun onCreate() = true
    /**
     * Ignores the method and arguments and always replies with version 74, ready true and an empty
     * snapshot. The refusal test depends on 74 differing from the running module's version.
     */
    override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply {
        putInt("moduleVersion", 74)
        putBoolean("ready", true)
        putByteArray("snapshot", GenerationStore.encode(emptyMap()))
    }
    /**
     * Only call() is exercised, so the other operations return null or 0.
     */
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallerIdentityResolver::class])
class SymbolBindingsTest {
    @After
    fun tearDown() = Device.restore()

    @Test
    fun generationRoundTripsAndRefusesAnotherBuild() {
        // The map includes a null value, so the encoding must keep a key whose binding is absent.
        val bindings = linkedMapOf(
            "com.android.systemui|paths.count" to "1",
            "com.android.systemui|paths.0" to "/data/app/SystemUI/base.apk",
            "com.android.systemui|C:com.android.systemui.qs.QSHost" to "a.b",
            "com.android.systemui|M:a.b#c(int)" to null,
        )
        assertEquals(bindings, GenerationStore.decode(GenerationStore.encode(bindings)).bindings)

        // Fields are written in the header order the store reads. Every field matches the current
        // config except the module version, which is one lower. The exception can therefore come
        // only from the version check.
        val other = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use {
                it.writeInt(DexKitConfig.SCHEMA)
                it.writeUTF(DexKitConfig.PROFILE_HASH)
                it.writeUTF(DexKitConfig.MODULE_ID)
                it.writeInt(DexKitConfig.MODULE_VERSION - 1)
                it.writeInt(0)
            }
        }.toByteArray()
        assertThrows(IllegalArgumentException::class.java) { GenerationStore.decode(other) }
    }

    /** DexSymbols as the module sees it in a new SystemUI process. */
    private fun symbolsInSystemUi(): Any {
        // Uses the module's class loader, not the test's, so the call returns the DexSymbols
        // singleton the loaded module actually uses.
        val process = Device.process("com.android.systemui", Device.SYSTEM_UI).load()
        return process.framework.module().javaClass.classLoader!!
            .loadClass("net.renvezo.galaxyglass.compat.DexSymbols").getField("INSTANCE").get(null)
    }

    /**
     * Picks the single public method with this name and argument count. It throws if none or
     * several match, and it does not check parameter types.
     */
    private fun Any.call(name: String, vararg args: Any?): Any? =
        javaClass.methods.single { it.name == name && it.parameterCount == args.size }.invoke(this, *args)

    private fun systemUi(): Context =
        Device.app.createPackageContext(Device.SYSTEM_UI, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)

    @Test
    fun unreviewedHostIsPreparedOnceTheProviderAnswers() {
        // This fingerprint differs from Device.samsung()'s default, so the host takes the provider
        // path.
        Device.samsung(fingerprint = "samsung/other/m3q:17/X/Y:user/release-keys")
        val symbols = symbolsInSystemUi()
        var discovered = false
        var prepared = false
        symbols.call("whenPrepared", systemUi(), { prepared = true })
        symbols.call("whenDiscovered", systemUi(), { discovered = true })
        assertTrue(Device.settle { prepared && discovered })
        // DexKit cannot open APKs on this machine, so the host's classes stay unproven.
        assertFalse(symbols.call("provenTarget", javaClass.classLoader) as Boolean)
    }

    @Test
    fun reviewedHostIsPreparedAtOnceAndDiscoveredFromTheProvider() {
        Device.samsung()
        val symbols = symbolsInSystemUi()
        var prepared = false
        var discovered = false
        symbols.call("whenPrepared", systemUi(), { prepared = true })
        // A reviewed host runs the prepared callback synchronously, so no settle is needed here.
        assertTrue(prepared)
        symbols.call("whenDiscovered", systemUi(), { discovered = true })
        assertTrue(Device.settle { discovered })
    }

    @Test
    fun replyOfAnotherModuleVersionIsRefused() {
        Device.samsung(fingerprint = "samsung/other/m3q:17/X/Y:user/release-keys")
        // Puts the older build's provider at the authority the module asks, so its reply is the
        // one the module receives.
        Robolectric.setupContentProvider(OlderModuleBindings::class.java, BindingsProvider.READY.authority)
        val symbols = symbolsInSystemUi()
        var discovered = false
        symbols.call("whenDiscovered", systemUi(), { discovered = true })
        // The change notification prompts the module to query the provider now.
        Device.app.contentResolver.notifyChange(BindingsProvider.READY, null)
        // A false result after 300 ms means the callback never ran, so the reply was rejected.
        assertFalse(Device.settle(timeoutMs = 300) { discovered })
    }
}
