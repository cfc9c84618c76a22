/*
 * Example: the device's push service hands the app a tag/alias result (command 2). Run:
 * mvn -q test -Dtest=VivoExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vivo.push.PushMessageCallback;
import com.vivo.push.b.t;
import com.vivo.push.d.ag;
import com.vivo.push.e;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VivoExample {

    @Test
    public void run() throws Exception {
        t result = new t(0, "request-7", Arrays.asList("tag/sports", "tag/news", "ali/player42"), Arrays.asList("tag/vip"));
        Runnable handler = ag.b(result).a(new PushMessageCallback() {
            public void onSetTags(int code, List<String> ok, List<String> failed, String requestId) {
                // Each callback prints whether it ran on the main thread, by comparing the current
                // looper with the main one.
                System.out.println("tags " + ok + " failed " + failed + " for " + requestId + ", on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            public void onSetAlias(int code, List<String> ok, List<String> failed, String requestId) {
                System.out.println("aliases " + ok + " failed " + failed + " for " + requestId + ", on the main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        System.out.println("handler for code 2: " + handler.getClass().getSimpleName());
        // the push service runs its tasks off the main thread
        Thread worker = new Thread(handler);
        worker.start();
        // join waits for the handler to finish on the worker before the main looper is idled.
        worker.join();
        // Anything the worker posted to the main looper runs here, so a callback delivered that
        // way prints only now.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("recorded tags " + e.a().b + ", aliases " + e.a().c + ", request results " + e.a().d);
        for (int code : new int[]{0, 1, 12, 2006, 2016, 99}) {
            com.vivo.push.o command = new com.vivo.push.o(code) { };
            System.out.println("code " + code + ": task " + name(ag.a(command)) + ", handler " + name(ag.b(command)));
        }
    }

    private static String name(Object handler) {
        // Gives "none" for a null, so a code with no task or handler still prints instead of
        // throwing.
        return handler == null ? "none" : handler.getClass().getSimpleName();
    }
}
