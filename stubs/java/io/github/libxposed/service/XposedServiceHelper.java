// Stand-in for the libxposed service library (io.github.libxposed:service): hands the framework's
// service to the module's listeners. The real library receives it through a content provider;
// here the framework stand-in calls bind() and died() itself.
package io.github.libxposed.service;

import java.util.ArrayList;
import java.util.List;

public final class XposedServiceHelper {
    private static final List<OnServiceListener> listeners = new ArrayList<>();
    private static XposedService service;

    private XposedServiceHelper() {
    }

    public interface OnServiceListener {
        void onServiceBind(XposedService service);

        void onServiceDied(XposedService service);
    }

    /** A service already bound is handed to the new listener at once. */
    public static void registerListener(OnServiceListener listener) {
        XposedService bound;
        synchronized (listeners) {
            listeners.add(listener);
            bound = service;
        }
        if (bound != null) listener.onServiceBind(bound);
    }

    /** Called by the framework when its service reaches this process. */
    public static void bind(XposedService bound) {
        List<OnServiceListener> targets;
        synchronized (listeners) {
            service = bound;
            targets = new ArrayList<>(listeners);
        }
        for (OnServiceListener listener : targets) listener.onServiceBind(bound);
    }

    /** Called by the framework when its service goes away. */
    public static void died(XposedService dead) {
        List<OnServiceListener> targets;
        synchronized (listeners) {
            if (service != dead) return;
            service = null;
            targets = new ArrayList<>(listeners);
        }
        for (OnServiceListener listener : targets) listener.onServiceDied(dead);
    }
}
