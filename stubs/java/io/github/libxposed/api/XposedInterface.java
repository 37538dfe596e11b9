// Stand-in for the libxposed API (io.github.libxposed:api), which no registry serves: only the
// members this module calls, written from its callers. The framework behind it is
// standin.framework.XposedFramework.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;
import android.content.SharedPreferences;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    int getApiVersion();

    long getFrameworkProperties();

    ApplicationInfo getModuleApplicationInfo();

    SharedPreferences getRemotePreferences(String group);

    HookBuilder hook(Executable origin);

    boolean deoptimize(Executable executable);

    void log(int priority, String tag, String message);

    void log(int priority, String tag, String message, Throwable throwable);

    /** What the framework does with an exception thrown by a hooker. */
    enum ExceptionMode {
        /** The exception is logged and the call goes on as if the hooker had not run. */
        PROTECTIVE,
        /** The exception reaches the caller of the hooked method. */
        PASSTHROUGH,
    }

    /** One call of a hooked executable, as seen by a hooker. */
    interface Chain {
        Executable getExecutable();

        Object getThisObject();

        List<Object> getArgs();

        /** Runs the rest of the chain, down to the original, with the current arguments. */
        Object proceed() throws Throwable;

        /** Runs the rest of the chain, down to the original, with other arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        HookBuilder setExceptionMode(ExceptionMode mode);

        HookBuilder setId(String id);

        HookHandle intercept(Hooker hooker);
    }

    interface HookHandle {
        void unhook();
    }
}
