package engine;

import static org.junit.Assert.assertNull;

import cn.uc.gamesdk.UCGameSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, as the README's start command runs it: each engine call gets its callback. */
@RunWith(RobolectricTestRunner.class)
public class GameHostTest {

    @Test
    public void theStartRunsToTheLogout() throws Exception {
        UCGameSdk.defaultSdk().signInAs("uc_player");
        new GameHost().run();
        assertNull(Engine.poll(200));
    }
}
