/*
 * Exercises the push library end to end under Robolectric. Each test configures BPush through
 * setup or start with a first registry and a fallback registry. It then drives the public BPush
 * calls and checks four things: which registry the manager holds, the posted notifications, the
 * badge counts kept by launcher content providers, and the JSON reports posted to a local
 * GameServer. Reports are matched by event name and by a uid that is unique to each test, so
 * reports left on the server by other tests are skipped. Delayed work in the library only runs
 * when the test advances the shadow main looper with idle or idleFor.
 */
package com.bilibili.lib.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.bilibili.lib.push.entity.NotificationEntity;
import com.renvarel.deadcells.mobile.R;

import device.BadgeProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/** The library as an app starts and uses it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Authority of the vendor launcher's badge provider. When a BadgeProvider is registered under
     * it, badge counts go there. When nothing is registered under it, they go to the generic
     * com.android.badge provider.
     */
    private static final String HUAWEI_LAUNCHER = "com.huawei.android.launcher.settings";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The nanoTime suffix makes the uid differ for every test instance, so report() only accepts
     * this test's reports. The access key is built from the uid as "access-" + uid.
     */
    private final String uid = "u" + System.nanoTime();
    /**
     * Filled by the click callback given to BPushConfig; the first click delivered is at index 0.
     */
    private final List<BPushNotifyClickMessage> clicks = new ArrayList<>();
    /**
     * Never produces a token by itself; a test assigns its token field when a token should appear.
     */
    private final TestRegistry vendor = new TestRegistry();
    private final HuaweiNewPushRegistry hms = new HuaweiNewPushRegistry();
    /**
     * Not final so a test can change it before setup; the params object reads it on each
     * getPushAppId call, not once at setup.
     */
    private String pushAppId = "104020321";
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // The report URL passed to BPushConfig is server.url() + "/report", so the server has to
        // be started here before any test calls setup.
        server = GameServer.start(app.getString(R.string.uo_server_url));
    }

    @Test
    public void enablingPicksTheRegistryAndRegistersIt() throws Exception {
        // setup alone leaves the manager on EmptyPushRegistry; only enablePushService switches to
        // the strategy's first registry.
        setup(hms, vendor);
        assertTrue(manager().getPushRegistry() instanceof EmptyPushRegistry);
        BPush.enablePushService();
        assertSame(hms, manager().getPushRegistry());
        // The component check comes after the token wait so that it sees the state left by
        // registration.
        awaitToken(hms);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, HmsPushService.class)));
    }

    @Test
    public void userLoginAndLogoutBindTheToken() throws Exception {
        start(hms, vendor);
        awaitToken(hms);
        // Logging in reports user.token.register with the registry's current token; logging out
        // reports user.token.unregister with the access key from the params.
        BPush.updateUserInfo(true);
        assertEquals(hms.getToken(app), report("user.token.register").getString("token"));
        BPush.updateUserInfo(false);
        assertEquals("access-" + uid, report("user.token.unregister").getString("access_key"));
    }

    @Test
    public void reportsCarryTheIdentityAndForegroundWaitsForAToken() throws Exception {
        // vendor comes first and its token is empty, so the foreground report cannot be sent yet.
        start(vendor, hms);
        BPush.reportEventRefreshStatus();
        JSONObject info = report("app.info");
        // buvid and app_key come from the params, mobi_app from the package name, and caller from
        // collocateExtraReportParams.
        assertEquals("buvid-1", info.getString("buvid"));
        assertEquals("key-1", info.getString("app_key"));
        assertEquals(app.getPackageName(), info.getString("mobi_app"));
        assertEquals("extra", info.getString("caller"));
        BPush.reportEventForeground();
        // The token is set only after reportEventForeground, so the app.wake report found
        // afterwards must carry the token that appeared later. report() advances the looper while
        // it waits, which gives the pending foreground report time to run.
        vendor.token = "vendor-token";
        assertEquals("vendor-token", report("app.wake").getString("token"));
    }

    @Test
    public void withoutATokenForAMinutePushDegradesToTheDefault() throws Exception {
        start(vendor, hms);
        // The degrade fires at exactly 60 s of looper time. After 59 s the vendor registry is
        // still active; one more second switches to the default type (hms) and calls
        // unregisterPushService on the vendor.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertSame(vendor, manager().getPushRegistry());
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertSame(hms, manager().getPushRegistry());
        assertTrue(vendor.unregistered);
        awaitToken(hms);
    }

    @Test
    public void aRegistryThatCannotRegisterAsksToDegrade() throws Exception {
        // An empty push app id leaves hms unable to register. The test expects the manager to move
        // to the fallback vendor within 100 × 20 ms = 2 s of real time.
        pushAppId = "";
        start(hms, vendor);
        for (int i = 0; i < 100 && manager().getPushRegistry() != vendor; i++) Thread.sleep(20);
        assertSame(vendor, manager().getPushRegistry());
    }

    @Test
    public void aNotificationClickReachesTheCaller() throws Exception {
        // A badge of 4 is set before the click. After the click, the launcher count is expected to
        // return to 0, and the test waits up to 2 s for that.
        BadgeProvider launcher = Robolectric.setupContentProvider(BadgeProvider.class, HUAWEI_LAUNCHER);
        start(hms, vendor);
        RedDotHelper.mockDot(app, 4);
        new DefaultNotificationBuilder().build(app, new NotificationEntity("", "title", "body", "bilibili://video/7", "x"));
        // Sending the content intent and idling the main looper delivers the click to the
        // BPushConfig callback. The message carries the entity's scheme, and its task id is "-1",
        // the same value as the push.click report's task_id.
        posted().contentIntent.send();
        shadowOf(app.getMainLooper()).idle();
        assertEquals("bilibili://video/7", clicks.get(0).getScheme());
        assertEquals("-1", clicks.get(0).getTasId());
        assertEquals("-1", report("push.click").getString("task_id"));
        for (int i = 0; i < 100 && launcher.count != 0; i++) Thread.sleep(20);
        assertEquals(0, launcher.count);
    }

    @Test
    public void theDefaultNotificationUsesTheDefaultChannel() {
        start(hms, vendor);
        // The entity id "42" becomes notification id 42. The notification is posted on the
        // bpush_default channel, whose name is "推送通知".
        new DefaultNotificationBuilder().build(app, new NotificationEntity("42", "新番更新", "body", "bilibili://video/42", ""));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("bpush_default", notification.getChannelId());
        assertEquals("新番更新", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("推送通知", manager.getNotificationChannel("bpush_default").getName());
    }

    @Test
    public void theRedDotGoesThroughTheLauncherAndIsReported() throws Exception {
        BadgeProvider launcher = Robolectric.setupContentProvider(BadgeProvider.class, HUAWEI_LAUNCHER);
        start(hms, vendor);
        // The launcher count changes as soon as mockDot returns, with no looper idling.
        RedDotHelper.mockDot(app, 5);
        assertEquals(5, launcher.count);
        // Red-dot reports are gated by static flags; newProcess sets them again so that the clear
        // below reports.
        newProcess();
        RedDotHelper.clearRedDot(app);
        // the launcher's count is read back a second after the clear
        assertEquals("0", report("infra.push.reddot.number").getString("badgenumber"));
        assertEquals(0, launcher.count);
        assertEquals("0", report("infra.push.reddot.clear").getString("result_code"));
    }

    @Test
    public void aLauncherThatIgnoresTheBadgeFallsBackToTheGenericOne() throws Exception {
        // SilentLauncher refuses change_badge, so the badge is set through the generic provider.
        // The clear report then names that provider's URI.
        Robolectric.setupContentProvider(SilentLauncher.class, HUAWEI_LAUNCHER);
        BadgeProvider generic = Robolectric.setupContentProvider(BadgeProvider.class, "com.android.badge");
        start(hms, vendor);
        newProcess();
        RedDotHelper.mockDot(app, 0);
        assertEquals(0, generic.count);
        JSONObject clear = report("infra.push.reddot.clear");
        assertEquals("0", clear.getString("result_code"));
        assertEquals("content://com.android.badge/badge", clear.getString("uri"));
    }

    @Test
    public void withoutAVendorLauncherTheGenericBadgeIsSet() {
        // With no provider under HUAWEI_LAUNCHER, mockDot sets the count on the generic provider
        // directly.
        BadgeProvider generic = Robolectric.setupContentProvider(BadgeProvider.class, "com.android.badge");
        start(hms, vendor);
        RedDotHelper.mockDot(app, 2);
        assertEquals(2, generic.count);
    }

    @Test
    public void anHmsTokenIsStoredOnlyInTheActiveHmsRegistry() throws Exception {
        // While vendor is the active registry, a token from HmsPushService is not stored, so the
        // hms token stays "".
        start(vendor, hms);
        Robolectric.setupService(HmsPushService.class).onNewToken("late-token");
        shadowOf(app.getMainLooper()).idle();
        assertEquals("", hms.getToken(app));
        start(hms, vendor);
        awaitToken(hms);
        // Once hms is active, a later onNewToken replaces the token it registered with.
        Robolectric.setupService(HmsPushService.class).onNewToken("new-token");
        shadowOf(app.getMainLooper()).idle();
        assertEquals("new-token", hms.getToken(app));
    }

    /**
     * Builds the BPushConfig: fixed identity values plus the test's uid, a click callback that
     * appends to clicks, and a strategy whose switchPushType returns first and whose default type
     * is fallback.
     */
    private void setup(IPushRegistry first, IPushRegistry fallback) {
        IPushParams params = new IPushParams() {
            public String getBuvid() { return "buvid-1"; }
            public String getPushAppId() { return pushAppId; }
            public String getAppKey() { return "key-1"; }
            public String getSecretKey() { return "secret-1"; }
            public Context getContext() { return app; }
            public String getUserAccessKey(Context context) { return "access-" + uid; }
            public String getUserId(Context context) { return uid; }
            public void collocateExtraReportParams(java.util.Map<String, String> extra) { extra.put("caller", "extra"); }
        };
        IPushSwitchStrategy strategy = new IPushSwitchStrategy() {
            public IPushRegistry switchPushType(Context context) { return first; }
            public IPushRegistry getDefaultType() { return fallback; }
        };
        BPush.setup(app, new BPushConfig(params, (context, message) -> clicks.add(message), strategy, server.url() + "/report"));
    }

    /**
     * Same configuration as setup, followed by enabling, so the first registry is installed right
     * away.
     */
    private void start(IPushRegistry first, IPushRegistry fallback) {
        setup(first, fallback);
        BPush.enablePushService();
    }

    /** A new process reports again. */
    private static void newProcess() throws Exception {
        for (String flag : new String[]{"reportRedDotReport", "setBadgeNumReport"}) {
            java.lang.reflect.Field field = RedDotHelper.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(null, true);
        }
    }

    /**
     * The manager is read from the provider's singleton, so it reflects the latest setup call.
     */
    private static BPushManager manager() {
        return BPushManagerServiceProvider.INSTANCE.get();
    }

    /**
     * Polls up to 100 × 20 ms = 2 s of real time without idling the looper. It then requires the
     * "hms-" prefix, so it only fits the hms registry.
     */
    private void awaitToken(IPushRegistry registry) throws InterruptedException {
        for (int i = 0; i < 100 && registry.getToken(app).isEmpty(); i++) Thread.sleep(20);
        assertTrue(registry.getToken(app).startsWith("hms-"));
    }

    private Notification posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
    }

    /** The report of this test's user for the event, waited for while time goes on. */
    private JSONObject report(String event) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (JSONObject report : server.reports()) {
                if (event.equals(report.optString("event")) && uid.equals(report.optString("uid"))) return report;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + event + " report");
    }

    /** A launcher that does not take change_badge. */
    public static final class SilentLauncher extends BadgeProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Returns null for change_badge and passes every other method to BadgeProvider.
            return "change_badge".equals(method) ? null : super.call(method, arg, extras);
        }
    }

    /**
     * A registry that does nothing but record unregistration and hand back whatever token the test
     * assigned.
     */
    private static final class TestRegistry implements IPushRegistry {
        /**
         * volatile so that a token assigned by the test thread is seen by whatever thread reads
         * getToken.
         */
        volatile String token = "";
        boolean unregistered;

        public void init() { }
        public void registerPushService(Context context) { }
        public void unregisterPushService(Context context) { unregistered = true; }
        public void registerUserToken(Context context) { }
        public void unregisterUserToken(Context context) { }
        public String getToken(Context context) { return token; }
        public int getPushType() { return 7; }
    }
}
