package net.renvezo.galaxyglass

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import net.renvezo.galaxyglass.example.Device

/**
 * The host's Application.attach run through the framework's hooks, as Device.HostProcess.attach
 * does, with a context whose resources answer the given "type/entry" names in the host's package.
 * The device stand-in installs the host packages without their APKs, so these names, which the
 * module looks up in the host's resource table, would otherwise be missing.
 */
fun Device.HostProcess.attachWithResources(vararg names: String): Application {
    val base = Device.app.createPackageContext(packageName, Context.CONTEXT_INCLUDE_CODE or Context.CONTEXT_IGNORE_SECURITY)
    val resources = HostResources(base.resources, packageName, names.toList())
    val context = object : ContextWrapper(base) {
        override fun getResources(): Resources = resources
    }
    return Application().also {
        framework.call(Application::class.java.getDeclaredMethod("attach", Context::class.java), it, context)
    }
}

private class HostResources(base: Resources, private val host: String, names: List<String>) :
    @Suppress("DEPRECATION") Resources(base.assets, base.displayMetrics, base.configuration) {
    private val ids = names.withIndex().associate { (index, name) -> name to 0x7f7f0000 + index }

    override fun getIdentifier(name: String, defType: String?, defPackage: String?): Int =
        if (defPackage == host) ids["$defType/$name"] ?: 0 else super.getIdentifier(name, defType, defPackage)
}
