package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.renvarel.hlmobile.NativeWebView;

import device.Screen;

import engine.Engine;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Availability and init, the page over the game, back and exit. */
public class NativeWebViewTest extends GameTestBase {
    private static final String URL = "https://www.example.com/news";

    @Before
    public void freshProcess() throws Exception {
        // the web view's container belongs to the activity of the process
        Field container = NativeWebView.class.getDeclaredField("mWebViewContainer");
        container.setAccessible(true);
        container.set(null, null);
        // Every test starts with this call, so it must not throw when no web view exists.
        Engine.webView("Exit");
    }

    @Test
    public void initReachesTheEngine() {
        assertEquals(true, Engine.webView("IsWebViewAvailable"));
        Engine.webView("Init", true);
        // A callback with no arguments prints as its name followed by "[]".
        assertEquals("onInit[]", next());
    }

    @Test
    public void openUrlShowsThePageOverTheGameAndTheCloseButtonCloses() {
        WebView view = open(true);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(URL, view.getUrl());
        // Robolectric loads nothing, so the test reports the page as finished itself.
        client(view).onPageFinished(view, URL);
        assertEquals("onPageLoaded[" + URL + "]", next());
        Button close = Screen.find(game.get().getWindow().getDecorView(), Button.class);
        assertEquals("X", close.getText());
        close.performClick();
        assertEquals("onClose[]", next());
    }

    @Test
    public void loadAndHttpErrorsGoToTheEngine() {
        WebView view = open(true);
        // The four-argument error form: the expected text joins the code, the description and the
        // failing URL, and the view is then left on about:blank.
        client(view).onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertEquals("onError[Error -2: net::ERR_NAME_NOT_RESOLVED (" + URL + ")]", next());
        assertEquals("about:blank", view.getUrl());
        // The request is null, so the message must come from the status code alone.
        client(view).onReceivedHttpError(view, null, new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals("onError[Http error:404]", next());
    }

    @Test
    public void linksLeaveForOtherApps() {
        WebView view = open(true);
        // True means the web view does not load the link itself; the link goes to another activity
        // instead.
        assertTrue(client(view).shouldOverrideUrlLoading(view, "https://other.example/page"));
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(game.get()).getNextStartedActivity().getData());

        // The parsed intent must be started without its component and without the 0x1 flag bit
        // from the URI, and with CATEGORY_BROWSABLE added.
        assertTrue(client(view).shouldOverrideUrlLoading(view,
                "intent://open/#Intent;scheme=app;package=com.other.app;component=com.other.app/.Hidden;launchFlags=0x00000001;end"));
        Intent sanitised = shadowOf(game.get()).getNextStartedActivity();
        assertNull(sanitised.getComponent());
        assertTrue(sanitised.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(0, sanitised.getFlags() & 0x00000001);

        // no app takes the intent: the market page of its package opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that no activity resolves throws. Only the
        // market intent is registered, so the app's own intent fails and the market page for its
        // package opens instead.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.other.app"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.store";
        store.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, store);
        assertTrue(client(view).shouldOverrideUrlLoading(view, "intent://open/#Intent;scheme=app;package=com.other.app;end"));
        assertEquals(market.getData(), shadowOf(game.get()).getNextStartedActivity().getData());
    }

    @Test
    public void reopeningWithoutTheCloseButtonKeepsOneWebView() {
        // Without the close button, a second OpenURL must reuse the view, leaving a single child
        // in its container.
        open(false);
        Engine.webView("OpenURL", "https://www.example.com/other");
        ViewGroup container = (ViewGroup) find().getParent();
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void exitThenInitFromTheGameThreadLeavesAWebView() throws Exception {
        open(true);
        // Exit and Init run off the main thread, as the engine's own thread calls them. next()
        // then runs the main looper, so any work they posted finishes.
        Thread engine = new Thread(() -> {
            Engine.webView("Exit");
            Engine.webView("Init", true);
        });
        engine.start();
        engine.join();
        assertEquals("onInit[]", next());
        Engine.webView("OpenURL", URL);
        // The later Init must win: a web view exists afterwards and loads the new URL.
        assertEquals(URL, find().getUrl());
    }

    @Test
    public void backFollowsTheHistoryAndExitDestroysTheView() {
        WebView view = open(true);
        shadowOf(view).setCanGoBack(true);
        Engine.webView("Back");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        Engine.webView("Exit");
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(find());
        // After Exit, Back must not reach the destroyed view, so the count stays at 1.
        Engine.webView("Back");
        assertEquals(1, shadowOf(view).getGoBackInvocations());
    }

    private WebView open(boolean useExitButton) {
        // Consumes onInit before opening, so OpenURL follows a finished init.
        Engine.webView("Init", useExitButton);
        assertEquals("onInit[]", next());
        Engine.webView("OpenURL", URL);
        return find();
    }

    private WebView find() {
        return Screen.find(game.get().getWindow().getDecorView(), WebView.class);
    }

    private static WebViewClient client(WebView view) {
        return shadowOf(view).getWebViewClient();
    }
}
