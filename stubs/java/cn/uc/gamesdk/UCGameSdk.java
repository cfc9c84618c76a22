/*
 * Stand-in for the UC channel SDK, a sign-in and billing service that can't run here. It keeps
 * the SDK's calls and delivers its events to the registered receivers' @Subscribe methods, by event
 * number and argument type, on the main thread: initSdk gives 1 (2 for an invalid game id), login
 * 4 with a session id (5 when the user closes the login screen), pay 8 (unpaid) unless a test's own
 * call has set payments to succeed, exit 15, switchAccount 23.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
    private static final UCGameSdk sdk = new UCGameSdk();
    // session id -> account, asked by the game server to verify a session
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();

    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private volatile boolean initialised;
    // the account the user signs in with at the login screen; null closes the screen
    private volatile String account = "uc_player";
    private volatile boolean paymentsSucceed;

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    public static String accountOfSession(String sid) {
        return sid == null ? null : sessions.get(sid);
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (receiver != null && !receivers.contains(receiver)) receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null) throw new AliLackActivityException();
        Object game = params.get("gameParams");
        if (!(game instanceof ParamInfo) || ((ParamInfo) game).getGameId() <= 0) {
            initialised = false;
            post(2, "gameId无效");
            return;
        }
        initialised = true;
        post(1);
    }

    /** What the user enters at the login screen; null stands for closing it. */
    public void signInAs(String account) {
        this.account = account;
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        String user = account;
        if (user == null) {
            post(5, "用户取消登录");
            return;
        }
        String sid = "uc-" + UUID.randomUUID();
        sessions.put(sid, user);
        post(4, sid);
    }

    /** The user switches to another account in the SDK's floating menu. */
    public void switchAccount(String account) {
        this.account = account;
        post(23, account);
    }

    /** Only a test's own call sets this: the billing service then takes the payments. */
    public void setPaymentsSucceed(boolean succeed) {
        paymentsSucceed = succeed;
    }

    public void pay(Activity activity, final SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        final String cpOrderId = String.valueOf(params.get("cp_order_id"));
        final String amount = String.valueOf(params.get("order_amount"));
        if (!paymentsSucceed) {
            OrderInfo order = new OrderInfo();
            order.cpOrderId = cpOrderId;
            order.orderAmount = amount;
            post(8, order);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // the payment is confirmed to the game server before the game hears of it
                String notify = "{\"cp_order_id\":\"" + cpOrderId + "\",\"order_amount\":\"" + amount
                        + "\",\"trade_id\":\"uc" + System.nanoTime() + "\"}";
                String answer = confirm(String.valueOf(params.get("notify_url")), notify);
                if (answer != null && answer.contains("\"code\":0")) {
                    Bundle data = new Bundle();
                    data.putString("cp_order_id", cpOrderId);
                    data.putString("order_amount", amount);
                    post(7, data);
                } else {
                    post(8, "支付结果通知失败：" + answer);
                }
            }
        }).start();
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        // the user confirms the SDK's exit screen
        post(15, "exit");
    }

    private void check(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (activity == null) throw new AliLackActivityException();
        if (!initialised) throw new AliNotInitException();
    }

    private static String confirm(String url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void post(final int event, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : receivers) {
                    deliver(receiver, event, args);
                }
            }
        });
    }

    private static void deliver(SDKEventReceiver receiver, int event, Object[] args) {
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            Subscribe subscribe = method.getAnnotation(Subscribe.class);
            if (subscribe == null || subscribe.event() != event || !accepts(method.getParameterTypes(), args)) {
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(receiver, method.getParameterCount() == 0 ? new Object[0] : args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length == 0) return true;
        return types.length == args.length && types[0].isInstance(args[0]);
    }
}
