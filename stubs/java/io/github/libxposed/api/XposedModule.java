// Stand-in for the libxposed API (io.github.libxposed:api): the base class of a module's entry.
// The framework creates the entry with its no-argument constructor and attaches itself before
// the first callback; every XposedInterface call goes to that framework.
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    /** Called by the framework once, before onModuleLoaded or onHotReloaded. */
    public final void attachFramework(XposedInterface framework) {
        if (base != null) throw new IllegalStateException("Framework already attached");
        base = framework;
    }

    private XposedInterface base() {
        if (base == null) throw new IllegalStateException("Framework not attached");
        return base;
    }

    /** Tells the framework that this process needs the module no longer. */
    public void detach() {
        if (base() instanceof Detachable detachable) detachable.detach();
    }

    /** Implemented by a framework that can unload a module from a process. */
    public interface Detachable {
        void detach();
    }

    @Override
    public final int getApiVersion() {
        return base().getApiVersion();
    }

    @Override
    public final long getFrameworkProperties() {
        return base().getFrameworkProperties();
    }

    @Override
    public final ApplicationInfo getModuleApplicationInfo() {
        return base().getModuleApplicationInfo();
    }

    @Override
    public final SharedPreferences getRemotePreferences(String group) {
        return base().getRemotePreferences(group);
    }

    @Override
    public final HookBuilder hook(Executable origin) {
        return base().hook(origin);
    }

    @Override
    public final boolean deoptimize(Executable executable) {
        return base().deoptimize(executable);
    }

    @Override
    public final void log(int priority, String tag, String message) {
        base().log(priority, tag, message);
    }

    @Override
    public final void log(int priority, String tag, String message, Throwable throwable) {
        base().log(priority, tag, message, throwable);
    }
}
