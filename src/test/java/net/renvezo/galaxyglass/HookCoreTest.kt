/*
 * Tests the hook layer on a framework built by XposedFramework, where framework.call runs a method
 * through whatever hooks are installed. setUp loads a module and attaches both ModernHook and
 * Hooks to it, as the app does at load. So every test can hook Greeter.greet, either as an
 * around-hook or with before/after callbacks, and see which parts ran. tearDown clears
 * GlassHookDispatch's managed and retired flags so a retired state from one test does not leak
 * into the next. The last tests cover HostStartupGate, which waits for user unlock, and
 * MainThreadReload, which hands work to a Handler's thread.
 */
package net.renvezo.galaxyglass

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.UserManager
import io.github.libxposed.api.XposedModule
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import net.renvezo.galaxyglass.hook.HookCallback
import net.renvezo.galaxyglass.hook.Hooks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.framework.XposedFramework

/**
 * A hook target: calls counts whether the original body ran, and an empty name makes require throw
 * IllegalArgumentException.
 */
class Greeter {
    var calls = 0

    fun greet(name: String): String {
        calls++
        require(name.isNotEmpty()) { "no name" }
        return "hello $name"
    }
}

@RunWith(RobolectricTestRunner::class)
class HookCoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The reflected Method that every hook and framework.call in these tests targets.
     */
    private val greet = Greeter::class.java.getMethod("greet", String::class.java)
    private lateinit var framework: XposedFramework
    private lateinit var module: XposedModule

    @Before
    fun setUp() {
        framework = XposedFramework("com.android.systemui", 0, app.applicationInfo, javaClass.classLoader!!)
        module = framework.loadModule()
        // As HookEntry.onModuleLoaded joins them to its framework.
        ModernHook.attach(module)
        Hooks.attach(module)
    }

    @After
    fun tearDown() {
        // Resets the flags that track() and stop() set, so later tests start unmanaged and not
        // retired.
        GlassHookDispatch.managed = false
        GlassHookDispatch.retired = false
    }

    @Test
    fun hookedCallRunsItsCallbackAndTheOriginal() {
        val seen = mutableListOf<Any?>()
        val greeter = Greeter()
        // The callback records the caller's argument, then runs the original with "bo" in its
        // place and appends "!".
        val handle = ModernHook.aroundMethod(greet) { chain ->
            seen += chain.args[0]
            "${chain.proceed(arrayOf("bo"))}!"
        }

        // "ann" reaches the callback, the original gets "bo" and returns "hello bo", and the
        // callback adds "!".
        assertEquals("hello bo!", framework.call(greet, greeter, "ann"))
        assertEquals(listOf<Any?>("ann"), seen)
        // proceed ran the original exactly once.
        assertEquals(1, greeter.calls)

        handle.unhook()
        // After unhook, the call reaches the original unchanged.
        assertEquals("hello ann", framework.call(greet, greeter, "ann"))
    }

    @Test
    fun retiredInstancePassesCallsStraightThrough() {
        var intercepted = 0
        // Tracking starts before the hook exists, so the hooked call is counted as in flight.
        GlassHookDispatch.track()
        ModernHook.aroundMethod(greet) { chain ->
            intercepted++
            // A reload is refused while a hooked call runs.
            assertFalse(GlassHookDispatch.stop {})
            chain.proceed()
        }
        framework.call(greet, Greeter(), "ann")

        // With no hooked call running, stop succeeds and retires the instance, so the next call
        // skips the callback.
        assertTrue(GlassHookDispatch.stop {})
        assertEquals("hello ann", framework.call(greet, Greeter(), "ann"))
        assertEquals(1, intercepted)
    }

    /**
     * Hooks greet with before and after callbacks that default to doing nothing, so each case sets
     * only the side it tests.
     */
    private fun hook(before: (HookCallback.MethodHookParam) -> Unit = {}, after: (HookCallback.MethodHookParam) -> Unit = {}) =
        Hooks.hook(greet, object : HookCallback() {
            override fun beforeHookedMethod(param: MethodHookParam) = before(param)
            override fun afterHookedMethod(param: MethodHookParam) = after(param)
        })

    @Test
    fun hookCallbackBeforeAndAfterRules() {
        val greeter = Greeter()
        // A result set before the call skips the original.
        hook(before = { it.setResult("skipped") }).let { handle ->
            assertEquals("skipped", framework.call(greet, greeter, "ann"))
            // The original never ran: calls is still 0.
            assertEquals(0, greeter.calls)
            handle.unhook()
        }
        // A throwing before-hook is undone and the original runs unchanged.
        hook(before = { it.setResult("lost"); error("broken") }).let { handle ->
            assertEquals("hello ann", framework.call(greet, greeter, "ann"))
            handle.unhook()
        }
        // The after-hook sees the original's throwable and may replace it with a result.
        hook(after = { if (it.hasThrowable()) it.setResult("recovered") }).let { handle ->
            assertEquals("recovered", framework.call(greet, greeter, ""))
            handle.unhook()
        }
        // A throwable left in place reaches the caller; edited arguments reach the original.
        hook(before = { it.args[0] = "" }).let { handle ->
            assertThrows(IllegalArgumentException::class.java) { framework.call(greet, greeter, "ann") }
            handle.unhook()
        }
        // A throwing after-hook is undone back to the outcome it saw.
        hook(after = { it.setResult("lost"); error("broken") }).let { handle ->
            assertEquals("hello ann", framework.call(greet, greeter, "ann"))
            handle.unhook()
        }
    }

    @Test
    fun unlockGateWaitsForTheUserAndHandsTheLatestActivity() {
        val users = shadowOf(app.getSystemService(UserManager::class.java))
        users.setUserUnlocked(false)
        var handed: Activity? = null
        var runs = 0
        // Registered while the user is locked, so the action waits.
        HostStartupGate.whenUnlocked(app) { handed = it; runs++ }
        // Created while locked; this is the latest activity, and the gate hands it over on unlock.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The looper is run so any posted work runs; the action still has not, because the user is
        // locked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, runs)

        users.setUserUnlocked(true)
        // The unlock broadcast is what releases the waiting action.
        app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, runs)
        assertSame(activity, handed)

        // Once unlocked the action runs at once, with no activity seen meanwhile.
        HostStartupGate.whenUnlocked(app) { handed = it; runs++ }
        assertEquals(2, runs)
        // Run at once with null, since no activity was seen after this registration.
        assertNull(handed)
        assertTrue(HostStartupGate.unlocked(app))
    }

    @Test
    fun mainThreadReloadHandsBackTheMainThreadsAnswer() {
        val main = Handler(Looper.getMainLooper())
        // Called on the main thread, the block runs in place and returns true.
        assertTrue(MainThreadReload.run(main) { Looper.myLooper() == Looper.getMainLooper() })

        val other = Executors.newSingleThreadExecutor()
        val answer = other.submit<Boolean> { MainThreadReload.run(main) { false } }
        // Robolectric's main looper runs only when the test thread idles it, so it is stepped 10
        // ms at a time until the other thread's call returns.
        while (!answer.isDone) shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
        // The block's own false comes back to the calling thread.
        assertFalse(answer.get())

        // A thread that is gone does not answer.
        val gone = HandlerThread("gone").apply { start() }
        val handler = Handler(gone.looper)
        gone.quitSafely()
        gone.join()
        // The block would answer true, so false shows the quit thread never ran it and the call
        // did not wait forever.
        assertFalse(other.submit<Boolean> { MainThreadReload.run(handler) { true } }.get())
        other.shutdown()
    }
}
