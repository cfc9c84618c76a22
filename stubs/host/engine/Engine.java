/*
 * Stand-in for the native game engine, a host that can't run here. It makes the calls the engine
 * makes into the Java side (the private static ones by reflection, as JNI reaches them) and
 * receives the engine's native callbacks through the shadows beside it, printing each one.
 * Robolectric's main looper runs while a caller waits for a callback.
 */
package engine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Engine {
    /** A native callback as the engine received it. */
    public static final class Callback {
        public final String name;
        public final Object[] args;

        Callback(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.toString(args);
        }
    }

    private static final BlockingQueue<Callback> callbacks = new LinkedBlockingQueue<>();

    static void received(String name, Object... args) {
        Callback callback = new Callback(name, args);
        System.out.println("[engine] <- " + callback);
        callbacks.add(callback);
    }

    /** Calls a static method of ThirdPartySDK as the engine does. */
    public static Object call(String method, Object... args) {
        return invoke("com.renvarel.deadcells.mobile.ThirdPartySDK", method, args);
    }

    /** Calls a static method of NativeWebView as the engine does. */
    public static Object webView(String method, Object... args) {
        return invoke("com.renvarel.hlmobile.NativeWebView", method, args);
    }

    private static Object invoke(String className, String method, Object... args) {
        try {
            for (Method m : Class.forName(className).getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    System.out.println("[engine] -> " + method + Arrays.toString(args));
                    Object result = m.invoke(null, args);
                    if (m.getReturnType() != void.class) System.out.println("[engine]    = " + result);
                    return result;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalArgumentException("no method " + method);
    }

    /** Runs the main looper until the next native callback arrives (10 s at most). */
    public static Callback next() {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            Callback callback = poll(10);
            if (callback != null) return callback;
        }
        throw new AssertionError("no native callback within 10 s");
    }

    /** Runs the main looper for the given time; returns a callback that came meanwhile, or null. */
    public static Callback poll(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Callback callback = callbacks.poll(5, TimeUnit.MILLISECONDS);
                if (callback != null) return callback;
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
