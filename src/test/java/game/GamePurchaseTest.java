/*
 * Covers purchases, ownership and restore through Engine.call, and priced orders paid directly
 * through the channel adapter. The adapter is read from GameSdkProxy's private sdk field, and
 * pay() drives Engine.poll until a listener answers. Payments fail until
 * UCGameSdk.defaultSdk().setPaymentsSucceed(true). The local GameServer keeps the order history
 * that ownership and restore read, and pauseBooking holds paid orders out of that history.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Bundle;

import cn.uc.gamesdk.UCGameSdk;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.imp.GameSdkProxy;
import com.obratix.android.uo.imp.UCGameSdkImp;
import com.obratix.android.uo.model.OrderInfo;

import com.renvarel.deadcells.mobile.R;

import engine.Engine;

import java.lang.reflect.Field;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import server.GameServer;

/** Restore and ownership, purchase, priced orders through the channel adapter. */
public class GamePurchaseTest extends GameTestBase {
    /**
     * The product id used as the DLC in the tests below.
     */
    private static final String DLC = "com.bilibili.deadcells.product002";

    @Test
    public void unpaidPurchaseFailsWithoutItsMessage() {
        // Without a user, the purchase fails with -6666. With a user but no successful payment, it
        // fails with an empty message and code 0 and leaves no pending order.
        Engine.call("purchaseGame", false);
        assertEquals("onAsyncOpComplete[false, No user connected, -6666]", next());
        login();
        Engine.call("purchaseGame", false);
        // the channel's "pay cancelled" is reported without its message
        assertEquals("onAsyncOpComplete[false, , 0]", next());
        assertEquals(false, Engine.call("hasPendingOrder"));
    }

    @Test
    public void aPaymentNotInTheHistoryYetStaysPending() throws Exception {
        login();
        UCGameSdk.defaultSdk().setPaymentsSucceed(true);
        GameServer server = GameServer.start(RuntimeEnvironment.getApplication().getString(R.string.uo_server_url));
        // While booking is paused, a paid order does not show in the history, so both the base
        // purchase and the bundle purchase are refused with -6667.
        server.pauseBooking(true);
        try {
            Engine.call("purchaseGame", false);
            assertEquals("onAsyncOpComplete[false, An order is already pending, -6667]", next());
            Engine.call("purchaseGame", true);
            assertEquals("onAsyncOpComplete[false, An order is already pending, -6667]", next());
        } finally {
            // Unpaused in finally so that later tests find orders booked again.
            server.pauseBooking(false);
        }
        // once its product shows as owned, the order no longer blocks
        Engine.call("restorePurchases");
        next();
        assertEquals(false, Engine.call("hasPendingOrder"));
        assertEquals(true, Engine.call("doesOwnGame"));
    }

    @Test
    public void paidPurchaseSucceedsOnceInTheHistory() {
        login();
        UCGameSdk.defaultSdk().setPaymentsSucceed(true);
        Engine.call("purchaseGame", false);
        // The second purchase of the base game is refused with -6668.
        assertEquals("onAsyncOpComplete[true, , 0]", next());
        assertEquals(true, Engine.call("doesOwnGame"));
        assertEquals(false, Engine.call("hasPendingOrder"));
        Engine.call("purchaseGame", false);
        assertEquals("onAsyncOpComplete[false, You already unlocked the base game, -6668]", next());
    }

    @Test
    public void theBundleUnlocksTheGameAndItsDlcs() {
        login();
        UCGameSdk.defaultSdk().setPaymentsSucceed(true);
        // The bundle makes both the game and the DLC owned, so a later purchaseDLC is refused.
        Engine.call("purchaseGame", true);
        assertEquals("onAsyncOpComplete[true, , 0]", next());
        assertEquals(true, Engine.call("doesOwnGame"));
        assertEquals(true, Engine.call("doesOwnDLC", DLC));
        Engine.call("purchaseDLC", DLC);
        assertEquals("onAsyncOpComplete[false, You already unlocked this DLC, -6666]", next());
    }

    @Test
    public void aDlcIsNotSoldThroughPurchaseProduct() {
        login();
        assertEquals(false, Engine.call("doesOwnDLC", DLC));
        Engine.call("purchaseDLC", DLC);
        // Without the bundle, purchaseDLC fails with "Product ID unknown".
        assertEquals("onAsyncOpComplete[false, Product ID unknown, -6666]", next());
    }

    @Test
    public void restoreReadsEveryPageOfTheHistory() throws Exception {
        Engine.call("restorePurchases");
        assertEquals("onAsyncOpComplete[false, No user connected, -6666]", next());
        login();
        UCGameSdk.defaultSdk().setPaymentsSucceed(true);
        // fifty priced orders fill the first page, the game lands on the second
        for (int i = 0; i < 50; i++) {
            // Each priced order of 100 has to succeed (a non-null trade number) for it to take a
            // place in the history.
            assertNotNull(pay(listener -> channel().pay(game.get(), 100, "gems", 1, "T" + System.nanoTime(), "gems", "", listener)));
        }
        Engine.call("purchaseGame", false);
        assertEquals("onAsyncOpComplete[true, , 0]", next());
        // Logging out and in again leaves the game unowned until restore reads the history,
        // including the page that holds the game order.
        Engine.call("logout");
        next();
        login();
        assertEquals(false, Engine.call("doesOwnGame"));
        Engine.call("restorePurchases");
        assertEquals("onAsyncOpComplete[true, , 0]", next());
        assertEquals(true, Engine.call("doesOwnGame"));
    }

    @Test
    public void theChannelPaysAPricedOrder() throws Exception {
        login();
        OrderInfo order = new OrderInfo();
        order.moneyAmount = 648;
        order.productCount = 1;
        order.tradeNo = "CP-648";
        order.subject = "crystals";
        order.productName = "crystals";
        order.extInfo = "x";
        // The priced order fails with -202 before payments succeed, then returns its own trade
        // number, CP-648.
        assertEquals("-202", pay(listener -> channel().pay(game.get(), order, listener)));
        UCGameSdk.defaultSdk().setPaymentsSucceed(true);
        assertEquals("CP-648", pay(listener -> channel().pay(game.get(), order, listener)));
        // a device whose locale writes a decimal comma
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            // The test expects a payment of 600 to still succeed and return CP-6 while the default
            // locale writes decimals with a comma.
            assertEquals("CP-6", pay(listener -> channel().pay(game.get(), 600, "gems", 1, "CP-6", "gems", "", listener)));
        } finally {
            // The default locale is JVM-wide, so it is put back even when the assertion fails.
            Locale.setDefault(locale);
        }
    }

    private static UCGameSdkImp channel() throws Exception {
        // Reads the private sdk field of the GameSdkProxy singleton through reflection and expects
        // a UCGameSdkImp in it.
        Field sdk = GameSdkProxy.class.getDeclaredField("sdk");
        sdk.setAccessible(true);
        return (UCGameSdkImp) sdk.get(GameSdkProxy.sharedInstance());
    }

    /** Pays and waits: the game's trade number on success, the error code on failure. */
    private static String pay(ThrowingConsumer<CallbackListener> payment) throws Exception {
        // A one-element array lets the anonymous listener hand its answer back to this method.
        String[] result = new String[1];
        payment.accept(new CallbackListener() {
            @Override
            public void onSuccess(Bundle bundle) {
                // A success has to carry bs_out_trade_no. The value returned is out_trade_no, the
                // game's trade number.
                assertNotNull(bundle.getString("bs_out_trade_no"));
                result[0] = bundle.getString("out_trade_no");
            }

            @Override
            public void onFailed(ObraTixError error) {
                result[0] = String.valueOf(error.getErrorCode());
            }
        });
        // Polls the engine in 5 ms steps for up to 10 s and returns null if no listener answered
        // in that time.
        for (long end = System.currentTimeMillis() + 10_000; result[0] == null && System.currentTimeMillis() < end; ) {
            Engine.poll(5);
        }
        return result[0];
    }

    /**
     * Lets the payment lambdas throw the checked reflection exceptions that channel() declares.
     */
    private interface ThrowingConsumer<T> {
        void accept(T value) throws Exception;
    }
}
