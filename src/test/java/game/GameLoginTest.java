/*
 * Covers login, logout, account switching and account closing as the engine sees them. Each step
 * calls Engine.call and reads the callback string from next() or login(). The channel SDK's
 * signed-in user and account switches are set through UCGameSdk.defaultSdk(). The tracking reports
 * are counted from log lines under the UOTrack tag.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.uc.gamesdk.UCGameSdk;

import engine.Engine;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Login, logout and account switch, account closing. */
public class GameLoginTest extends GameTestBase {

    @Test
    public void loginSignsInOnceAndAUserPresentSucceedsWithoutTheSdk() {
        // With a user already logged in, a second login succeeds even after the channel is set to
        // sign in nobody, so the SDK is not asked again.
        assertEquals("onUserAuthChanged[0, true, , 0]", login());
        assertEquals(true, Engine.call("isLoggedIn"));
        UCGameSdk.defaultSdk().signInAs(null);
        assertEquals("onUserAuthChanged[0, true, , 0]", login());
    }

    @Test
    public void roleIsReportedOncePerUserAcrossRestarts() {
        login();
        Engine.call("shutdown");
        relaunch();
        assertEquals("onUserAuthChanged[0, true, , 0]", login());
        assertEquals(2, reports("EnterServer"));
        assertEquals(1, reports("CreateRole"));
    }

    @Test
    public void aSecondLoginWhileConnectingIsRefusedAlone() {
        // Only the second login is refused. The first still completes once, and nothing more
        // arrives within 300 ms.
        Engine.call("login");
        assertEquals("onUserAuthChanged[0, false, Login already in progress, -6666]", login());
        assertEquals("onUserAuthChanged[0, true, , 0]", next());
        assertNull(Engine.poll(300));
    }

    @Test
    public void channelLoginFailureIsReportedWithoutADialog() {
        // With nobody to sign in, login fails with -104 "用户取消登录", clears the connecting state and
        // shows no dialog.
        UCGameSdk.defaultSdk().signInAs(null);
        assertEquals("onUserAuthChanged[0, false, 用户取消登录, -104]", login());
        assertEquals(false, Engine.call("isConnecting"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void logoutNeedsAUser() {
        // With no user, logout fails with -6666. After a login, it succeeds and clears isLoggedIn.
        Engine.call("logout");
        assertEquals("onUserAuthChanged[1, false, No user connected, -6666]", next());
        login();
        Engine.call("logout");
        assertEquals("onUserAuthChanged[1, true, , 0]", next());
        assertEquals(false, Engine.call("isLoggedIn"));
    }

    @Test
    public void accountSwitchLogsOutThenLogsIn() {
        // A switch in the channel produces a logout result (first value 1) and then a login result
        // (first value 0).
        login();
        UCGameSdk.defaultSdk().switchAccount("other-" + account);
        assertEquals("onUserAuthChanged[1, true, , 0]", next());
        assertEquals("onUserAuthChanged[0, true, , 0]", next());
        assertEquals(true, Engine.call("isLoggedIn"));
    }

    @Test
    public void logoutDuringAManualLoginIsAnEmptyFailure() {
        // During a manual login the switch gives a failed logout with an empty message and code 0,
        // followed by two successful logins.
        Engine.call("login");
        UCGameSdk.defaultSdk().switchAccount("other-" + account);
        assertEquals("onUserAuthChanged[1, false, , 0]", next());
        assertEquals("onUserAuthChanged[0, true, , 0]", next());
        assertEquals("onUserAuthChanged[0, true, , 0]", next());
    }

    @Test
    public void deleteAccountClosesItAndLogsOut() {
        // Without a user, deleting fails with -6666. With one, it ends in a logout.
        Engine.call("deleteAccount");
        assertEquals("onAsyncOpComplete[false, No user connected, -6666]", next());
        login();
        Engine.call("deleteAccount");
        assertEquals("onUserAuthChanged[1, true, , 0]", next());
        assertEquals(false, Engine.call("isLoggedIn"));
    }

    @Test
    public void deleteAccountRefusedByTheServerFails() {
        login();
        // the server keeps an account with an unpaid order
        Engine.call("purchaseGame", false);
        next();
        // The refusal comes back as -10001 and the user stays logged in.
        Engine.call("deleteAccount");
        assertEquals("onAsyncOpComplete[false, Invalid JSON format or data, -10001]", next());
        assertEquals(true, Engine.call("isLoggedIn"));
    }

    /**
     * Counts the UOTrack log lines that begin with the given report type.
     */
    private static long reports(String type) {
        return ShadowLog.getLogsForTag("UOTrack").stream().filter(log -> log.msg.startsWith(type)).count();
    }
}
