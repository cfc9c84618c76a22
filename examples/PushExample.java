/*
 * Example: an app sets the push library up and uses it. Run: mvn -q test -Dtest=PushExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.bilibili.lib.push.BPush;
import com.bilibili.lib.push.BPushConfig;
import com.bilibili.lib.push.DefaultNotificationBuilder;
import com.bilibili.lib.push.HmsPushService;
import com.bilibili.lib.push.HuaweiNewPushRegistry;
import com.bilibili.lib.push.IPushParams;
import com.bilibili.lib.push.IPushRegistry;
import com.bilibili.lib.push.IPushSwitchStrategy;
import com.bilibili.lib.push.RedDotHelper;
import com.bilibili.lib.push.entity.NotificationEntity;
import com.renvarel.deadcells.mobile.R;

import device.BadgeProvider;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Starts the local server. Its address with "/report" appended becomes the library's
        // report URL below, so every report the test causes lands in server.reports().
        GameServer server = GameServer.start(app.getString(R.string.uo_server_url));
        // Registers a badge provider under the launcher settings authority, so the badge count the
        // library writes there can be read back from launcher.count.
        BadgeProvider launcher = Robolectric.setupContentProvider(BadgeProvider.class, "com.huawei.android.launcher.settings");

        // Fixed identity for the test. collocateExtraReportParams runs last in
        // BPushReportHelper.send, so every report carries channel=example on top of the common
        // fields.
        IPushParams params = new IPushParams() {
            public String getBuvid() { return "XY-example-buvid"; }
            public String getPushAppId() { return "104020321"; }
            public String getAppKey() { return "example-app-key"; }
            public String getSecretKey() { return "example-secret"; }
            public Context getContext() { return app; }
            public String getUserAccessKey(Context context) { return "example-access-key"; }
            public String getUserId(Context context) { return "42"; }
            public void collocateExtraReportParams(Map<String, String> extra) { extra.put("channel", "example"); }
        };
        // a vendor push that gives no token on this device, and HMS to degrade to
        IPushRegistry vendor = new IPushRegistry() {
            public void init() { }
            public void registerPushService(Context context) { System.out.println("vendor push registered"); }
            public void unregisterPushService(Context context) { System.out.println("vendor push unregistered"); }
            public void registerUserToken(Context context) { }
            public void unregisterUserToken(Context context) { }
            public String getToken(Context context) { return ""; }
            public int getPushType() { return 7; }
        };
        IPushRegistry hms = new HuaweiNewPushRegistry();
        IPushSwitchStrategy strategy = new IPushSwitchStrategy() {
            public IPushRegistry switchPushType(Context context) { return vendor; }
            public IPushRegistry getDefaultType() { return hms; }
        };
        // The click behaviour only prints the message's scheme and task id. The start activity
        // name is chained on through setStartActivityName, which returns the same config.
        BPush.setup(app, new BPushConfig(params,
                (context, message) -> System.out.println("clicked: " + message.getScheme() + " task " + message.getTasId()),
                strategy, server.url() + "/report").setStartActivityName("com.example.MainActivity"));

        BPush.enablePushService();
        // idleFor moves the main looper's clock on by 60 s and runs each task posted with a delay
        // inside that window. The real sleep then gives the config's report thread time to send.
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        System.out.println("after a minute without token: HMS token " + hms.getToken(app));

        // Login, then logout. These and the two report calls go through the manager that setup
        // installed, so they fail if setup hasn't run.
        BPush.updateUserInfo(true);
        BPush.updateUserInfo(false);
        BPush.reportEventRefreshStatus();
        BPush.reportEventForeground();
        // Robolectric creates the service, which is handed a token directly, and idle then runs
        // whatever it posted to the main thread.
        Robolectric.setupService(HmsPushService.class).onNewToken("hms-refreshed-token");
        shadowOf(app.getMainLooper()).idle();
        System.out.println("new HMS token: " + hms.getToken(app));

        new DefaultNotificationBuilder().build(app, new NotificationEntity("1001", "新番更新", "你追的番更新了", "bilibili://bangumi/1001", "from-example"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Reads the title from the first notification the shadow manager recorded. get(0) throws
        // if build posted none.
        System.out.println("posted: " + shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        // Sending the content intent stands in for the user tapping the notification.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        shadowOf(app.getMainLooper()).idle();
        Thread.sleep(300);
        System.out.println("badge after the click: " + launcher.count);

        RedDotHelper.mockDot(app, 3);
        System.out.println("badge: " + launcher.count);
        RedDotHelper.clearRedDot(app);
        // the launcher's count is read back a second later
        shadowOf(app.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(300);
        System.out.println("badge: " + launcher.count);
        // The reports come from the server's record. Any still queued on the report thread after
        // the sleep are missing from it.
        for (Object report : server.reports()) {
            System.out.println("report: " + report);
        }
    }
}
