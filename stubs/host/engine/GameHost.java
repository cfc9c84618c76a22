/*
 * The start: Robolectric stands in for the Android device, the engine stand-in for the native
 * engine. It launches the DeadCells activity, waits for the SDK's init, and makes the engine's
 * calls: login, purchases, the pages, the cloud saves, the web view, logout. Each call and each
 * native callback prints. Run: mvn -q test -Dtest=GameHost
 */
package engine;

import android.webkit.WebView;
import android.widget.Button;

import com.renvarel.deadcells.mobile.DeadCells;
import com.renvarel.deadcells.mobile.R;
import com.renvarel.hlmobile.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import device.Screen;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.GameServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void run() throws Exception {
        GameServer.start(RuntimeEnvironment.getApplication().getString(R.string.uo_server_url));
        ActivityController<DeadCells> game = Robolectric.buildActivity(DeadCells.class).setup();
        Engine.poll(200);
        Engine.call("init");

        Engine.call("login");
        Engine.next();
        Engine.call("getChannel");
        Engine.call("restorePurchases");
        Engine.next();
        Engine.call("doesOwnGame");
        Engine.call("purchaseGame", false);
        Engine.next();
        Engine.call("showPrivacyPolicy");
        Engine.next();
        // the device's browser loads the page
        String page = shadowOf(game.get()).getNextStartedActivity().getDataString();
        System.out.println("browser " + page + ": " + new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8));

        // the engine keeps its saves in the app-specific storage
        File saves = new File(AndroidUtils.getAppSpecificFilePath("saves"));
        saves.mkdirs();
        Files.write(new File(saves, "slot0.sav").toPath(), new byte[]{1, 2, 3});
        Engine.call("openCloudManager", "saves");
        Engine.next();

        Engine.webView("IsWebViewAvailable");
        Engine.webView("Init", true);
        Engine.next();
        Engine.webView("OpenURL", "https://www.example.com/news");
        // the device's renderer finishes the page
        WebView webView = Screen.find(game.get().getWindow().getDecorView(), WebView.class);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        Engine.next();
        Screen.find(game.get().getWindow().getDecorView(), Button.class).performClick();
        Engine.next();
        Engine.webView("Back");
        Engine.webView("Exit");

        Engine.call("logout");
        Engine.next();
        game.pause().stop().destroy();
    }
}
