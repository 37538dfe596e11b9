package net.renvezo.galaxyglass.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.framework.XposedFramework

/**
 * The start: does the framework's part for each target process under Robolectric and prints what
 * the module did.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val module = RuntimeEnvironment.getApplication().applicationInfo
        for (process in PROCESSES) {
            val framework = XposedFramework(process, XposedFramework.PROP_CAP_REMOTE, module, javaClass.classLoader!!)
            val outcome = runCatching { framework.loadModule() }
                .fold({ "module ${it.javaClass.name} loaded" }, { "module not loaded: $it" })
            println("[$process] $outcome")
        }
    }

    private companion object {
        val PROCESSES = listOf(
            "com.android.systemui",
            "com.sec.android.app.launcher",
            "com.samsung.android.app.smartcapture",
        )
    }
}
