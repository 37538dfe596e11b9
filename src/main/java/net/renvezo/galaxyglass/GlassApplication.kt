package net.renvezo.galaxyglass

import android.app.Application

/** The module's own app process. */
class GlassApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Registered at start, so the listener is in place before the framework's service binds.
        FrameworkServiceConnection.register(this)
    }
}
