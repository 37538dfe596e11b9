// Stand-in for the libxposed service library (io.github.libxposed:service), which no registry
// serves: the framework's service as the module's own app sees it, only the members this module
// calls. standin.framework.XposedFramework provides the one implementation.
package io.github.libxposed.service;

import android.content.SharedPreferences;

import java.util.List;

public abstract class XposedService {
    public abstract int getApiVersion();

    public abstract String getFrameworkName();

    public abstract long getFrameworkVersionCode();

    /** Preferences the module writes here and its hooked processes read. */
    public abstract SharedPreferences getRemotePreferences(String group);

    /** Packages the user has put in the module's scope. */
    public abstract List<String> getScope();

    /** Asks the user to add packages to the scope; the answer comes through the listener. */
    public abstract void requestScope(List<String> packages, OnScopeEventListener listener);

    public interface OnScopeEventListener {
        default void onScopeRequestApproved(List<String> approved) {
        }

        default void onScopeRequestFailed(String message) {
        }
    }
}
