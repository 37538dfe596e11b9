// Stand-in for the libxposed API (io.github.libxposed:api): the module's callbacks and their
// parameters, only the members this module calls.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.util.List;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        ApplicationInfo getApplicationInfo();

        ClassLoader getClassLoader();

        boolean isFirstPackage();
    }

    interface HotReloadingParam {
        /** Handed to the new module instance as HotReloadedParam.getSavedInstanceState(). */
        void setSavedInstanceState(Object state);
    }

    /** The new instance's parameter after a hot reload; it is also its ModuleLoadedParam. */
    interface HotReloadedParam extends ModuleLoadedParam {
        Object getSavedInstanceState();

        /** Every hook the retired instance still holds; the new instance removes them. */
        List<XposedInterface.HookHandle> getOldHookHandles();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }

    /** Returns true to let the framework replace this instance with a new one. */
    default boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    default void onHotReloaded(HotReloadedParam param) {
    }
}
