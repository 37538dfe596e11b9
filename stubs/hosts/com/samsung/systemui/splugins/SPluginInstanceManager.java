// Stand-in for Samsung SystemUI's plugin instance manager: each plugin it loads gets a
// PluginContextWrapper, a context of the plugin's package whose class loader is the plugin's own.
package com.samsung.systemui.splugins;

import android.content.Context;
import android.content.ContextWrapper;

public class SPluginInstanceManager {
    public static class PluginContextWrapper extends ContextWrapper {
        private final ClassLoader mClassLoader;

        public PluginContextWrapper(Context base, ClassLoader classLoader) {
            super(base);
            mClassLoader = classLoader;
        }

        @Override
        public ClassLoader getClassLoader() {
            return mClassLoader;
        }
    }
}
