/*
 * Checks the class names of the handlers that ag.a and ag.b return for command codes, and the
 * delivery of a tag and alias result. Commands are built from a bare code by command(), and
 * handlers are compared through name(), which turns null into "none". The result tests check three
 * things: the codes recorded in e.a().d, the sets e.a().b and e.a().c, and the order and thread in
 * which PushMessageCallback receives the results.
 */
package com.vivo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vivo.push.b.t;
import com.vivo.push.d.ag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Command dispatch, tag and alias results. */
@RunWith(RobolectricTestRunner.class)
public class VivoPushTest {

    @Test
    public void eachCommandCodeHasItsHandler() {
        // The array index is the command code. ag.b is expected to give no handler for codes 0 and
        // 12. Code 13, and code 2016 for ag.a, are expected to give null.
        String[] tasks = {"ah", "aa", "h", "p", "r", "u", "x", "n", "l", "g", "d", "ad", "f"};
        for (int code = 0; code < tasks.length; code++) {
            assertEquals(tasks[code], name(ag.a(command(code))));
            assertEquals(code == 0 || code == 12 ? "none" : tasks[code], name(ag.b(command(code))));
        }
        assertEquals("af", name(ag.a(command(20))));
        assertEquals("af", name(ag.b(command(20))));
        assertEquals("b", name(ag.a(command(100))));
        assertEquals("c", name(ag.a(command(101))));
        assertEquals("ah", name(ag.a(command(2015))));
        assertEquals("a", name(ag.a(command(2006))));
        assertEquals("ai", name(ag.a(command(2007))));
        assertEquals("k", name(ag.b(command(2016))));
        assertEquals("none", name(ag.b(command(101))));
        assertNull(ag.a(command(2016)));
        assertNull(ag.a(command(13)));
    }

    @Test
    public void aTagAndAliasResultIsRecordedAndReachesTheAppOnTheMainThread() throws Exception {
        List<String> calls = new ArrayList<>();
        // Worked example: the entries "tag/a", "ali/b" and "other" with the failed entry "tag/c"
        // are expected to give tags ok [a] failed [c] and aliases ok [b] failed []. "other" lands
        // in neither list.
        t result = new t(0, "req-9", Arrays.asList("tag/a", "ali/b", "other"), Collections.singletonList("tag/c"));
        Thread worker = new Thread(ag.b(result).a(new PushMessageCallback() {
            public void onSetTags(int code, List<String> ok, List<String> failed, String requestId) {
                calls.add("tags " + code + ok + failed + requestId + (Looper.myLooper() == Looper.getMainLooper()));
            }

            public void onSetAlias(int code, List<String> ok, List<String> failed, String requestId) {
                calls.add("aliases " + code + ok + failed + requestId + (Looper.myLooper() == Looper.getMainLooper()));
            }
        }));
        // The handler runs on its own thread. The callbacks are posted to the main looper, so
        // calls stays empty until that looper is idled, and both callbacks then report true for
        // running on the main thread.
        worker.start();
        worker.join();
        // a failed tag completes the request with 10000, then the alias part completes it again
        assertEquals(Integer.valueOf(0), e.a().d.get("req-9"));
        assertEquals(Collections.emptyList(), calls);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("tags 0[a][c]req-9true", "aliases 0[b][]req-9true"), calls);
        // The successful tag a is kept in e.a().b and the failed tag c is not; the alias b is kept
        // in e.a().c.
        assertEquals(true, e.a().b.contains("a") && !e.a().b.contains("c"));
        assertEquals(true, e.a().c.contains("b"));
    }

    @Test
    public void aFailedTagCompletesTheRequestWith10000() {
        // run() on the test thread with a single failed tag leaves 10000 as the code for req-10.
        ag.b(new t(0, "req-10", Collections.singletonList("tag/x"), Collections.singletonList("tag/y"))).run();
        assertEquals(Integer.valueOf(10000), e.a().d.get("req-10"));
    }

    /**
     * An empty anonymous subclass, so a command can be built from just its code.
     */
    private static o command(int code) {
        return new o(code) { };
    }

    private static String name(Object handler) {
        return handler == null ? "none" : handler.getClass().getSimpleName();
    }
}
