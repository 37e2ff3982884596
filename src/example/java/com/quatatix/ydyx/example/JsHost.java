package com.quatatix.ydyx.example;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.quatatix.ydyx.AppReactPackage;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Does React Native's part for the example and the tests, and no more: it builds the package's modules on a
 * ReactApplicationContext as React Native would, calls their @ReactMethods the way JS does, and records what JS would
 * receive (callback values and RCTDeviceEventEmitter events). JS modules are recorders and all queues run on the
 * main looper, as there is no JS runtime here.
 */
public class JsHost {

    /** One thing JS received: a callback's arguments (name "callback") or an emitted event. */
    public static class Received {
        public final String name;
        public final Object[] values;

        Received(String name, Object[] values) {
            this.name = name;
            this.values = values;
        }

        @Override
        public String toString() {
            return name + " " + JSON.toJSONString(values);
        }
    }

    public final ReactApplicationContext context;
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final List<Received> received = new ArrayList<>();
    public boolean print;

    public JsHost(android.content.Context app) {
        context = new ReactApplicationContext(app) {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
                return type.cast(jsModule(type));
            }

            @Override
            public boolean hasActiveCatalystInstance() {
                return true;
            }

            @Override
            public boolean hasActiveReactInstance() {
                return true;
            }
        };
        context.initializeMessageQueueThreads(queues());
        for (NativeModule module : new AppReactPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
    }

    /** Makes the activity the context's current one, as React Native does when its host activity resumes. */
    public void resume(Activity activity) {
        context.onHostResume(activity);
    }

    /** Calls module.method(args) as JS would; each Callback parameter gets a recorder. Returns what the callbacks got. */
    public List<Received> call(String module, String method, Object... args) throws Exception {
        NativeModule target = modules.get(module);
        if (target == null) throw new IllegalArgumentException("no module " + module);
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (!m.getName().equals(method) || !m.isAnnotationPresent(ReactMethod.class)) continue;
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            List<Received> got = new ArrayList<>();
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                values[i] = types[i] == Callback.class ? recorder(got) : jsNumber(args[next++], types[i]);
            }
            m.setAccessible(true);
            m.invoke(target, values);
            return got;
        }
        throw new IllegalArgumentException("no @ReactMethod " + module + "." + method);
    }

    /** A JS number reaches the method as its parameter's number type, as React Native's bridge converts it. */
    private static Object jsNumber(Object arg, Class<?> type) {
        if (!(arg instanceof Number)) return arg;
        Number number = (Number) arg;
        if (type == double.class || type == Double.class) return number.doubleValue();
        if (type == int.class || type == Integer.class) return number.intValue();
        if (type == float.class || type == Float.class) return number.floatValue();
        return arg;
    }

    /** The events named so, in the order they came. */
    public List<Object> events(String name) {
        List<Object> out = new ArrayList<>();
        for (Received r : received) {
            if (r.name.equals(name)) out.add(r.values.length > 0 ? r.values[0] : null);
        }
        return out;
    }

    private Callback recorder(List<Received> got) {
        return values -> record(got, new Received("callback", values));
    }

    private synchronized void record(List<Received> list, Received r) {
        if (list != null) list.add(r);
        received.add(r);
        if (print) System.out.println("JS <- " + r);
    }

    private ReactQueueConfiguration queues() {
        MessageQueueThread mainQueue = (MessageQueueThread) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MessageQueueThread.class}, (proxy, m, a) -> {
                    boolean onMain = Looper.myLooper() == Looper.getMainLooper();
                    switch (m.getName()) {
                        case "runOnQueue":
                            if (onMain) ((Runnable) a[0]).run();
                            else new Handler(Looper.getMainLooper()).post((Runnable) a[0]);
                            return true;
                        case "callOnQueue":
                            FutureTask<Object> task = new FutureTask<>((java.util.concurrent.Callable<Object>) a[0]);
                            if (onMain) task.run();
                            else new Handler(Looper.getMainLooper()).post(task);
                            return task;
                        case "isOnThread":
                            return onMain;
                        case "isIdle":
                            return true;
                        default:
                            return null;
                    }
                });
        return (ReactQueueConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ReactQueueConfiguration.class}, (proxy, m, a) -> m.getName().equals("destroy") ? null : mainQueue);
    }

    /** A JS module: each call is recorded under the first argument's name, as RCTDeviceEventEmitter.emit(name, data). */
    private Object jsModule(Class<?> type) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
            if (m.getDeclaringClass() == Object.class) return m.getName().equals("hashCode") ? 0 : null;
            Object[] rest = a == null || a.length < 2 ? new Object[0] : java.util.Arrays.copyOfRange(a, 1, a.length);
            record(null, new Received(a == null ? m.getName() : String.valueOf(a[0]), rest));
            return null;
        });
    }
}
