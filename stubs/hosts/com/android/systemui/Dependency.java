// Stand-in for SystemUI's Dependency: the static holder (sDependency) of SystemUI's singletons,
// looked up by key (getDependencyInner); injectTestDependency sets one, as in SystemUI's tests.
package com.android.systemui;

import java.util.HashMap;
import java.util.Map;

public class Dependency {
    public static Dependency sDependency;
    private final Map<Object, Object> mDependencies = new HashMap<>();

    public Object getDependencyInner(Object key) {
        return mDependencies.get(key);
    }

    public <T> void injectTestDependency(Class<T> key, T obj) {
        mDependencies.put(key, obj);
    }
}
