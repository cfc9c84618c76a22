/*
 * Base for the game's Robolectric tests: before each test the loopback game server runs, a new
 * account is signed in and a DeadCells activity is set up. After each test the SDK is shut down
 * and the activity destroyed. The callbacks these lifecycle steps produce are drained, so a test's
 * next() sees only its own.
 */
package game;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.uc.gamesdk.UCGameSdk;

import com.renvarel.deadcells.mobile.DeadCells;
import com.renvarel.deadcells.mobile.R;

import engine.Engine;

import java.security.Permission;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.GameServer;

/** Launches the game as its start does, with a new UC account, and shuts it down after. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected ActivityController<DeadCells> game;
    protected String account;

    @Before
    public void launch() throws Exception {
        GameServer.start(RuntimeEnvironment.getApplication().getString(R.string.uo_server_url));
        // A random account per test gets a new open id from the game server, whose maps last for
        // the whole process because start() keeps its first instance.
        account = "player-" + UUID.randomUUID();
        UCGameSdk.defaultSdk().signInAs(account);
        UCGameSdk.defaultSdk().setPaymentsSucceed(false);
        game = Robolectric.buildActivity(DeadCells.class).setup();
        drain();
    }

    @After
    public void close() {
        Engine.call("shutdown");
        game.pause().stop().destroy();
        drain();
    }

    /** The activity is recreated, as Android does on a restart of the game. */
    protected void relaunch() {
        game.pause().stop().destroy();
        game = Robolectric.buildActivity(DeadCells.class).setup();
        drain();
    }

    /** The next native callback, as text. */
    protected static String next() {
        return Engine.next().toString();
    }

    protected static void drain() {
        // Keeps running the looper until a 50 ms window brings no callback, and discards whatever
        // came.
        while (Engine.poll(50) != null) {
        }
    }

    protected static String login() {
        Engine.call("login");
        return next();
    }

    /** Runs the action and the main looper, and checks that they tried to end the process. */
    @SuppressWarnings("removal")
    protected static void assertExits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into an exception carrying the status; the empty checkPermission
        // allows everything else, including restoring the previous manager below.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            // Lets an exit that was posted to the main looper run. fail throws an AssertionError,
            // which is an Error, so the catch below does not take it.
            Engine.poll(100);
            fail("the process did not exit");
        } catch (RuntimeException e) {
            // The exit may arrive wrapped: Engine's IllegalStateException carries the message
            // "java.lang.SecurityException: exit 0", so the loop walks the causes to the one whose
            // message is exactly "exit 0". A nonzero status fails.
            Throwable cause = e;
            while (cause.getCause() != null && !"exit 0".equals(cause.getMessage())) cause = cause.getCause();
            assertTrue("not an exit: " + e, "exit 0".equals(cause.getMessage()));
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
