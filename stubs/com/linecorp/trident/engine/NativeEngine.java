package com.linecorp.trident.engine;

import android.content.Intent;

import com.linecorp.trident.android.TridentNative;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native Trident engine (not rebuilt), as a Robolectric shadow of TridentNative:
 * it receives TridentNative's native calls and records them, in order, for a run to read; and it
 * calls TridentNative's private methods the way the engine does through JNI.
 */
@Implements(value = TridentNative.class, isInAndroidSdk = false)
public class NativeEngine {
    /** What the engine received, e.g. "plugin trident_network", "paused", "uiThread 7". */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    /** The engine is up: it marks the runtime started. */
    public static void start() {
        call(TridentNative.class, "setStarted", true);
    }

    /**
     * Calls a method by name, whatever its access, as JNI does: static when target is a Class.
     */
    public static Object call(Object target, String name, Object... args) {
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method method : cls.getDeclaredMethods()) {
            // Unlike JNI, which resolves by name and signature, the first declared method with
            // this name and arity wins; inherited methods are not searched.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(cls.getName() + "." + name);
    }

    @Implementation
    protected static void nativeOnActivityPaused() {
        received.add("paused");
    }

    @Implementation
    protected static void nativeOnActivityResume() {
        received.add("resumed");
    }

    @Implementation
    protected static void nativeOnActivityEnterBackground() {
        received.add("background");
    }

    @Implementation
    protected static void nativeOnActivityResult(int requestCode, int resultCode, Intent data) {
        received.add("result " + requestCode + " " + resultCode);
    }

    @Implementation
    protected static void nativeRegisterPlugin(String name) {
        received.add("plugin " + name);
    }

    @Implementation
    protected static void nativeOnAndroidUiThread(long id) {
        received.add("uiThread " + id);
    }
}
