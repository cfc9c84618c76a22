/*
 * Checks SDK start-up, activity lifecycle effects on login, failed initialisation and shutdown
 * through Engine.call on the activity built in GameTestBase.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obratix.android.uo.BSGameInfo;

import com.renvarel.deadcells.mobile.DeadCells;

import engine.Engine;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Launch and lifecycle, channel id, shutdown. */
public class GameLaunchTest extends GameTestBase {

    @Test
    public void launchInitialisesTheSdk() {
        // After launch, init and isSDKInit both return true and the channel id is 9.
        assertEquals(true, Engine.call("init"));
        assertEquals(true, Engine.call("isSDKInit"));
        assertEquals(9, Engine.call("getChannel"));
    }

    @Test
    public void restartEndsALoginLeftOpen() {
        Engine.call("login");
        assertEquals(true, Engine.call("isConnecting"));
        // A login left pending stops counting as connecting across a restart. Resuming then
        // delivers its successful result.
        game.pause().stop().restart();
        assertEquals(false, Engine.call("isConnecting"));
        game.start().resume();
        assertEquals("onUserAuthChanged[0, true, , 0]", next());
    }

    @Test
    public void resumeDropsAUserTheChannelDoesNotKnow() {
        assertEquals("onUserAuthChanged[0, true, , 0]", login());
        assertEquals(true, Engine.call("isLoggedIn"));
        // the new activity gets a new channel, with no one signed in
        relaunch();
        assertEquals(false, Engine.call("isLoggedIn"));
    }

    @Test
    public void failedInitEndsTheProcess() {
        // BSGameInfo is one shared instance, so the original channelAppId is put back in finally
        // for later tests.
        String gameId = BSGameInfo.getInstance().channelAppId;
        BSGameInfo.getInstance().channelAppId = "0";
        try {
            game.pause().stop().destroy();
            // A new controller is built so that setup runs onCreate again with the "0" id, which
            // makes init fail and end the process.
            game = Robolectric.buildActivity(DeadCells.class);
            assertExits(() -> game.setup());
            assertFalse((Boolean) Engine.call("isSDKInit"));
            assertTrue(game.get().isFinishing());
        } finally {
            BSGameInfo.getInstance().channelAppId = gameId;
        }
    }

    @Test
    public void shutdownRefusesUntilOnCreateRunsAgain() {
        assertEquals("onUserAuthChanged[0, true, , 0]", login());
        // After shutdown, login fails with "SDK not init" and purchases fail for lack of a user.
        // This lasts until relaunch runs onCreate again.
        Engine.call("shutdown");
        assertEquals(false, Engine.call("isLoggedIn"));
        assertEquals("onUserAuthChanged[0, false, SDK not init, -6666]", login());
        Engine.call("purchaseGame", false);
        assertEquals("onAsyncOpComplete[false, No user connected, -6666]", next());

        relaunch();
        assertTrue((Boolean) Engine.call("isSDKInit"));
        assertEquals("onUserAuthChanged[0, true, , 0]", login());
    }
}
