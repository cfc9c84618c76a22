/*
 * Drives the game's exit paths, the web pages, the cloud save list and SDK error handling through
 * Engine.call. Results are read with the inherited helpers next() and login(), and process exits
 * are checked with assertExits. When Engine.poll returns null, no callback arrived within the
 * wait, which is how held-back or absent results are checked. Dialogs are taken from
 * ShadowDialog.getLatestDialog and driven by clicking their buttons.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.imp.GameSdkProxy;
import com.renvarel.deadcells.mobile.R;
import com.renvarel.hlmobile.AndroidUtils;

import engine.Engine;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Exit, pages, cloud saves, error handling. */
public class GameExitTest extends GameTestBase {

    @Test
    public void backExitsThroughTheChannelExitScreen() {
        // With the channel in place, back exits through assertExits and also finishes the
        // activity.
        assertExits(() -> game.get().onBackPressed());
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void withoutAChannelExitScreenTheGameAsksTheUser() {
        // Once GameSdkProxy is destroyed for this activity, requestExit shows the game's own
        // dialog. Cancelling keeps the game running; a second request and the positive button
        // exit.
        GameSdkProxy.sharedInstance().destroy(game.get());
        Engine.call("requestExit");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("取消", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(game.get().isFinishing());

        Engine.call("requestExit");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("退出", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertExits(() -> confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    @Test
    public void pagesOpenAndReportSuccess() throws Exception {
        Engine.call("showPrivacyPolicy");
        // Each page completes with success, an empty message and code 0, and opens the server's
        // page.
        assertEquals("onAsyncOpComplete[true, , 0]", next());
        assertServed("/protocol/privacy");
        Engine.call("showUserAgreement");
        assertEquals("onAsyncOpComplete[true, , 0]", next());
        assertServed("/protocol/agreement");
    }

    /** The page opened last is the server's page at path, an HTML page. */
    private void assertServed(String path) throws Exception {
        // getNextStartedActivity takes the intents in order, so each check sees the page opened
        // since the previous one.
        String address = shadowOf(game.get()).getNextStartedActivity().getDataString();
        assertTrue(address, address.endsWith(path));
        // The URL is opened for real, so the page has to be served with this exact content type.
        assertEquals("text/html; charset=utf-8", new URL(address).openConnection().getContentType());
    }

    @Test
    public void cloudManagerListsTheSavesOfTheAppFolder() throws Exception {
        Engine.call("openCloudManager", "saves");
        String failure = next();
        // Before the folder exists, the operation fails with -301 and a message ending in the
        // folder path /saves.
        assertTrue(failure, failure.startsWith("onAsyncOpComplete[false, 存档目录无法读取：") && failure.endsWith("/saves, -301]"));

        File saves = new File(AndroidUtils.getAppSpecificFilePath("saves"));
        assertTrue(saves.mkdirs());
        Files.write(new File(saves, "slot0.sav").toPath(), new byte[]{1, 2, 3});
        Engine.call("openCloudManager", "saves");
        assertEquals("onAsyncOpComplete[true, , 0]", next());
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // After a 3-byte file is written, the list shows it as "slot0.sav (3 B)".
        assertEquals("slot0.sav (3 B)", list.getAdapter().getItem(0));
    }

    @Test
    public void exitCodesShowTheMessageThenEndTheProcess() throws Exception {
        login();
        // -102 gives a dialog with the close_app button. Nothing reaches the engine while the
        // dialog shows, and clicking the button ends the process.
        fail(new ObraTixError(-102, "登录服务异常"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(game.get().getString(R.string.close_app), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertNull(Engine.poll(100));
        assertExits(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    @Test
    public void aClosedAccountIsRefusedWithADialogThatHoldsResultsBack() {
        // Deleting the account and logging in again is refused with a dialog. A restorePurchases
        // issued while the dialog shows gets no result.
        login();
        Engine.call("deleteAccount");
        next();
        Engine.call("login");
        AlertDialog dialog = null;
        // The refusal dialog shows up asynchronously, so this waits up to 100 polls of 20 ms.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Engine.poll(20);
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        Engine.call("restorePurchases");
        assertNull(Engine.poll(200));
        // After the click, only the login failure with -1 arrives, and nothing follows within 200
        // ms.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("onUserAuthChanged[0, false, , -1]", next());
        assertNull(Engine.poll(200));
    }

    /** An SDK error reaching the game, as failCallback receives it. */
    private static void fail(ObraTixError error) throws Exception {
        // Calls the private static failCallback of ThirdPartySDK through reflection, passing the
        // error as the SDK would.
        java.lang.reflect.Method failCallback = Class.forName("com.renvarel.deadcells.mobile.ThirdPartySDK")
                .getDeclaredMethod("failCallback", ObraTixError.class);
        failCallback.setAccessible(true);
        failCallback.invoke(null, error);
    }
}
