// Stand-in for the Xposed framework's service, the side that the module's own app talks to:
// the framework's list of scoped packages, the user's answer to scope requests, and the remote
// preferences that the module's app writes and its hooked processes read. One per device.
package standin.framework;

import android.content.SharedPreferences;

import io.github.libxposed.service.XposedService;
import io.github.libxposed.service.XposedServiceHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FrameworkService extends XposedService {
    private static final Map<String, RemotePreferences> groups = new HashMap<>();
    private final List<String> scope = new ArrayList<>();
    /** The user's answer to the next scope requests. */
    public volatile boolean approveRequests = true;

    /** The framework's scope starts as the module's declared META-INF/xposed/scope.list. */
    public FrameworkService(ClassLoader apk) throws IOException {
        scope.addAll(XposedFramework.readList(apk, "scope.list"));
    }

    /** Hands this service to the module's app, as the framework does when it starts. */
    public void bind() {
        XposedServiceHelper.bind(this);
    }

    public void die() {
        XposedServiceHelper.died(this);
    }

    static SharedPreferences preferences(String group) {
        synchronized (groups) {
            return groups.computeIfAbsent(group, k -> new RemotePreferences());
        }
    }

    @Override
    public int getApiVersion() {
        return XposedFramework.API_VERSION;
    }

    @Override
    public String getFrameworkName() {
        return "Xposed framework stand-in";
    }

    @Override
    public long getFrameworkVersionCode() {
        return 1;
    }

    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return preferences(group);
    }

    @Override
    public List<String> getScope() {
        synchronized (scope) {
            return new ArrayList<>(scope);
        }
    }

    @Override
    public void requestScope(List<String> packages, OnScopeEventListener listener) {
        if (!approveRequests) {
            listener.onScopeRequestFailed("Scope request rejected");
            return;
        }
        synchronized (scope) {
            for (String name : packages) if (!scope.contains(name)) scope.add(name);
        }
        listener.onScopeRequestApproved(new ArrayList<>(packages));
    }
}
