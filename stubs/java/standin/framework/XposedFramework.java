// Stand-in for the Xposed framework itself (the part that a device's framework does and no
// registry serves). One instance is the framework inside one process: it loads the module named
// in the module's META-INF/xposed/java_init.list into a class loader of its own, calls
// onModuleLoaded and onPackageReady, keeps every hook, runs a host call of a hooked executable
// through its hookers down to the original (call()), and replaces the module on a hot reload.
// On this JVM nothing is compiled ahead of time, so deoptimize has nothing to undo.
package standin.framework;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedFramework {
    public static final int API_VERSION = 102;
    /** Bit of the framework properties: remote preferences are available. */
    public static final long PROP_CAP_REMOTE = 1L << 1;

    private final String processName;
    private final long properties;
    private final ApplicationInfo moduleInfo;
    private final ClassLoader apk;
    private final Map<Executable, List<Hook>> hooks = new HashMap<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private Instance current;
    private volatile boolean detached;

    /**
     * @param apk a loader that sees the module's classes and resources, as its APK would
     */
    public XposedFramework(String processName, long properties, ApplicationInfo moduleInfo, ClassLoader apk) {
        this.processName = processName;
        this.properties = properties;
        this.moduleInfo = moduleInfo;
        this.apk = apk;
    }

    /** Loads the module's entry and calls onModuleLoaded. */
    public XposedModule loadModule() throws IOException, ReflectiveOperationException {
        String minApi = readModuleProp().getProperty("minApiVersion", "0");
        if (Integer.parseInt(minApi.trim()) > API_VERSION) {
            throw new IllegalStateException("Module needs API " + minApi);
        }
        current = instantiate();
        String name = processName;
        current.module.onModuleLoaded(() -> name);
        return current.module;
    }

    /** Tells the loaded module that a package is ready in this process. */
    public void packageReady(String packageName, ApplicationInfo info, ClassLoader loader, boolean first) {
        if (detached) return;
        current.module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }

            @Override
            public boolean isFirstPackage() {
                return first;
            }
        });
    }

    /**
     * Replaces the module with a new instance from a new class loader when the running one agrees.
     * Returns false when it refuses.
     */
    public boolean hotReload() throws IOException, ReflectiveOperationException {
        Instance old = current;
        Object[] saved = new Object[1];
        if (detached || !old.module.onHotReloading(state -> saved[0] = state)) return false;
        Instance next = instantiate();
        List<XposedInterface.HookHandle> oldHandles = new ArrayList<>(old.handles);
        String name = processName;
        try {
            next.module.onHotReloaded(new XposedModuleInterface.HotReloadedParam() {
                @Override
                public String getProcessName() {
                    return name;
                }

                @Override
                public Object getSavedInstanceState() {
                    return saved[0];
                }

                @Override
                public List<XposedInterface.HookHandle> getOldHookHandles() {
                    return oldHandles;
                }
            });
        } catch (RuntimeException | Error failure) {
            new ArrayList<>(next.handles).forEach(Hook::unhook);
            throw failure;
        }
        current = next;
        return true;
    }

    /**
     * A host's call of an executable: its hookers run, the latest first, and the last proceed
     * reaches the original. This JVM cannot run a constructor on an object made beforehand, so a
     * constructor runs first and its hookers then see the new object, with the original done.
     */
    public Object call(Executable target, Object thisObject, Object... args) throws Throwable {
        List<Hook> chain;
        synchronized (hooks) {
            chain = new ArrayList<>(hooks.getOrDefault(target, Collections.emptyList()));
        }
        Collections.reverse(chain);
        Object[] self = {thisObject};
        if (target instanceof Constructor<?> constructor) {
            constructor.setAccessible(true);
            try {
                self[0] = constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        Object result = new Call(target, self, chain, 0, args).proceed();
        return target instanceof Constructor ? self[0] : result;
    }

    public List<String> log() {
        return log;
    }

    public boolean isDetached() {
        return detached;
    }

    /** The hooks in place now, of every module instance. */
    public int hookCount() {
        synchronized (hooks) {
            return hooks.values().stream().mapToInt(List::size).sum();
        }
    }

    public XposedModule module() {
        return current.module;
    }

    private Properties readModuleProp() throws IOException {
        Properties prop = new Properties();
        try (InputStream in = apk.getResourceAsStream("META-INF/xposed/module.prop")) {
            if (in == null) throw new IOException("META-INF/xposed/module.prop missing");
            prop.load(in);
        }
        return prop;
    }

    static List<String> readList(ClassLoader apk, String name) throws IOException {
        List<String> lines = new ArrayList<>();
        try (InputStream in = apk.getResourceAsStream("META-INF/xposed/" + name)) {
            if (in == null) throw new IOException("META-INF/xposed/" + name + " missing");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) lines.add(line);
            }
        }
        return lines;
    }

    private Instance instantiate() throws IOException, ReflectiveOperationException {
        String entry = readList(apk, "java_init.list").get(0);
        String prefix = entry.substring(0, entry.lastIndexOf('.') + 1);
        ClassLoader loader = new ModuleClassLoader(apk, prefix);
        XposedModule module = (XposedModule) loader.loadClass(entry).getDeclaredConstructor().newInstance();
        Instance instance = new Instance(module);
        module.attachFramework(instance);
        return instance;
    }

    /** Loads the module's own classes itself, so that each instance has its own statics. */
    private static final class ModuleClassLoader extends ClassLoader {
        private final ClassLoader apk;
        private final String prefix;

        ModuleClassLoader(ClassLoader apk, String prefix) {
            super(apk);
            this.apk = apk;
            this.prefix = prefix;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith(prefix)) return super.loadClass(name, resolve);
            synchronized (getClassLoadingLock(name)) {
                Class<?> type = findLoadedClass(name);
                if (type == null) type = findClass(name);
                if (resolve) resolveClass(type);
                return type;
            }
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try (InputStream in = apk.getResourceAsStream(name.replace('.', '/') + ".class")) {
                if (in == null) throw new ClassNotFoundException(name);
                byte[] bytes = in.readAllBytes();
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    /** The framework as one module instance sees it; it owns that instance's hooks. */
    private final class Instance implements XposedInterface, XposedModule.Detachable {
        final XposedModule module;
        final List<Hook> handles = new CopyOnWriteArrayList<>();

        Instance(XposedModule module) {
            this.module = module;
        }

        @Override
        public int getApiVersion() {
            return API_VERSION;
        }

        @Override
        public long getFrameworkProperties() {
            return properties;
        }

        @Override
        public ApplicationInfo getModuleApplicationInfo() {
            return moduleInfo;
        }

        @Override
        public SharedPreferences getRemotePreferences(String group) {
            if ((properties & PROP_CAP_REMOTE) == 0) {
                throw new UnsupportedOperationException("Remote preferences unavailable");
            }
            return FrameworkService.preferences(group);
        }

        @Override
        public HookBuilder hook(Executable origin) {
            return new HookBuilder() {
                private ExceptionMode mode = ExceptionMode.PROTECTIVE;
                private String id = "";

                @Override
                public HookBuilder setExceptionMode(ExceptionMode value) {
                    mode = value;
                    return this;
                }

                @Override
                public HookBuilder setId(String value) {
                    id = value;
                    return this;
                }

                @Override
                public HookHandle intercept(Hooker hooker) {
                    if (detached) throw new IllegalStateException("Module detached");
                    Hook hook = new Hook(Instance.this, origin, hooker, mode, id);
                    synchronized (hooks) {
                        hooks.computeIfAbsent(origin, k -> new ArrayList<>()).add(hook);
                    }
                    handles.add(hook);
                    return hook;
                }
            };
        }

        @Override
        public boolean deoptimize(Executable executable) {
            return true;
        }

        @Override
        public void log(int priority, String tag, String message) {
            log.add(tag + ": " + message);
            Log.println(priority, tag, message);
        }

        @Override
        public void log(int priority, String tag, String message, Throwable throwable) {
            log(priority, tag, message + " " + throwable);
        }

        @Override
        public void detach() {
            detached = true;
            new ArrayList<>(handles).forEach(Hook::unhook);
        }
    }

    private final class Hook implements XposedInterface.HookHandle {
        final Instance owner;
        final Executable origin;
        final XposedInterface.Hooker hooker;
        final XposedInterface.ExceptionMode mode;
        final String id;

        Hook(Instance owner, Executable origin, XposedInterface.Hooker hooker,
             XposedInterface.ExceptionMode mode, String id) {
            this.owner = owner;
            this.origin = origin;
            this.hooker = hooker;
            this.mode = mode;
            this.id = id;
        }

        @Override
        public void unhook() {
            synchronized (hooks) {
                List<Hook> list = hooks.get(origin);
                if (list != null && list.remove(this) && list.isEmpty()) hooks.remove(origin);
            }
            owner.handles.remove(this);
        }
    }

    private final class Call implements XposedInterface.Chain {
        private final Executable target;
        private final Object[] self;
        private final List<Hook> chain;
        private final int index;
        private final Object[] args;
        private boolean proceeded;
        private Object result;
        private Throwable thrown;

        Call(Executable target, Object[] self, List<Hook> chain, int index, Object[] args) {
            this.target = target;
            this.self = self;
            this.chain = chain;
            this.index = index;
            this.args = args;
        }

        @Override
        public Executable getExecutable() {
            return target;
        }

        @Override
        public Object getThisObject() {
            return self[0];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] values) throws Throwable {
            proceeded = true;
            try {
                result = index < chain.size() ? next(values) : original(values);
                thrown = null;
                return result;
            } catch (Throwable failure) {
                thrown = failure;
                throw failure;
            }
        }

        private Object next(Object[] values) throws Throwable {
            Hook hook = chain.get(index);
            Call inner = new Call(target, self, chain, index + 1, values);
            try {
                return hook.hooker.intercept(inner);
            } catch (Throwable failure) {
                if (hook.mode == XposedInterface.ExceptionMode.PASSTHROUGH) throw failure;
                log.add("Hook " + hook.id + " failed: " + failure);
                if (!inner.proceeded) return inner.proceed();
                if (inner.thrown != null) throw inner.thrown;
                return inner.result;
            }
        }

        private Object original(Object[] values) throws Throwable {
            try {
                if (target instanceof Method method) {
                    method.setAccessible(true);
                    return method.invoke(self[0], values);
                }
                // A constructor target was already run in call() with the host's arguments, so its
                // original here does nothing and returns null. Unlike the framework, where the
                // constructor runs at the end of the chain, arguments a hooker passes to
                // proceed(values) never reach a constructor in this stub. A hooker that skips
                // proceed also cannot stop the object from being built.
                return null;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
