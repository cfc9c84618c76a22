/*
 * Connects the game's native code to a third-party game SDK proxy on Android: it forwards activity
 * lifecycle events, drives login and logout, reports a fixed server and a per-user role, and
 * handles purchases by reading the paginated order history. All state is static and shared: the
 * current LocalUser, the init, connecting, manual-login and modal flags, the cached role and
 * server, and SharedPreferences holding per-user role and pending-order keys. onCreate must run
 * first, since it starts SDK init, opens the preferences and registers the purchasable ids.
 * Results go through successCallback or failCallback, which pass errors through processError and
 * then post to native methods on the game thread.
 */
package com.renvarel.deadcells.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.util.Consumer;
import androidx.core.util.Predicate;

import com.obratix.android.uo.ObraTixError;
import com.obratix.android.uo.callback.CallbackListener;
import com.obratix.android.uo.callback.ExiterListener;
import com.obratix.android.uo.callback.OrderListCallbackListener;
import com.obratix.android.uo.imp.GameSdkProxy;
import com.obratix.android.uo.model.HistoryOrderModel;
import com.obratix.android.uo.model.User;
import com.obratix.android.uo.model.UserExtData;
import com.obratix.android.uo.utils.CloudStorageUtil;
import com.renvarel.hlmobile.AndroidUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so the login state, the cached role and server, and the preferences are
 * shared by all callers until shutdown clears them.
 */
class ThirdPartySDK
{
    /**
     * Default code for errors built by the one-argument createCustomError. The separate
     * pending-order and already-unlocked codes below let native code tell those two outcomes apart
     * from other local failures.
     */
    private static final int CUSTOM_ERROR_CODE = -6666;
    private static final String USER_NULL = "No user connected";
    private static final String ALREADY_LOGGED = "User already logged in";
    private static final String ALREADY_CONNECTING = "Login already in progress";
    private static final String SDK_NOT_INIT = "SDK not init";
    private static final String PRODUCT_UNKNOWN = "Product ID unknown";
    private static final String ORDER_UNKNOWN = "Order n° unknown";
    private static final String PENDING_ORDER = "An order is already pending";
    private static final int PENDING_ORDER_ERROR_CODE = -6667;
    private static final String GAME_ALREADY_UNLOCKED = "You already unlocked the base game";
    private static final int GAME_ALREADY_UNLOCKED_ERROR_CODE = -6668;
    private static final String DLC_ALREADY_UNLOCKED = "You already unlocked this DLC";
    private static final String INVALID_JSON_FORMAT = "Invalid JSON format or data";

    /**
     * onCreate registers these three ids in products and no others; purchaseGame chooses between
     * main_game_id and main_game_bundle_id, and hasPurchasedGame checks main_game_id.
     */
    private static final String main_game_id = "com.bilibili.deadcells.product001";
    private static final String old_game_bundle_id = "com.bilibili.deadcells.product012";
    private static final String main_game_bundle_id = "com.bilibili.deadcells.product013";

    // server data reported to the SDK
    private static final String server_id = "2523";
    /**
     * A fixed prefix plus one character given by its code point; the same value goes into the
     * Server object and into the delete-account JSON.
     */
    private static final String server_name = "bilibili" + (char)0x533A;
    private static final String merchant_id = "1";

    /**
     * Product ids that purchaseProduct accepts and that pullProducts keeps from the history; only
     * addProduct fills it and shutdown empties it.
     */
    private static final HashSet<String> products = new HashSet<>();

    // maps a product to the bundles that also unlock it
    public static final Map<String, String[]> BUNDLES_LISTING = Map.of(
        main_game_id, new String[]{old_game_bundle_id, main_game_bundle_id},
        "com.bilibili.deadcells.product002", new String[]{"com.bilibili.deadcells.product006", old_game_bundle_id, main_game_bundle_id, "com.bilibili.deadcells.product014"},
        "com.bilibili.deadcells.product003", new String[]{"com.bilibili.deadcells.product006", old_game_bundle_id, main_game_bundle_id, "com.bilibili.deadcells.product014"},
        "com.bilibili.deadcells.product004", new String[]{"com.bilibili.deadcells.product006", old_game_bundle_id, main_game_bundle_id, "com.bilibili.deadcells.product014"},
        "com.bilibili.deadcells.product005", new String[]{main_game_bundle_id, "com.bilibili.deadcells.product014"});

    // per-user flags for created roles and pending orders
    private static SharedPreferences preferences;

    // 'active' user
    private static LocalUser user;
    /**
     * Set only by the SDK init callback, so it can still be false right after onCreate returns;
     * init() just reports it.
     */
    private static boolean isInit;
    /**
     * Blocks overlapping login and logout; it is set by login and logout and cleared by the SDK
     * result handlers, onRestart and shutdown.
     */
    private static boolean isConnecting;
    /**
     * Set by login() and cleared only by onLoginSuccess and onLoginFailed; onLogout reads it to
     * answer a logout that arrives during a login as a failure.
     */
    private static boolean manualLogin;
    /**
     * True while showError's dialog is open; failCallback then skips posting, and the dialog
     * button posts a result through the callback given to processError.
     */
    private static boolean modal;

    // +++++ ROLE & SERVER FOR THIRD PARTY SDK +++++
    private static UserExtData.Server server;
    /**
     * Built lazily by getRole and cleared by resetUser and shutdown, whereas server is also lazy
     * but only shutdown clears it.
     */
    private static UserExtData.Role role;

    // +++++ METHODS +++++

    private static Context getAppContext() { return DeadCells.getContext(); }
    /**
     * The cast means each SDK call here depends on DeadCells.getContext() returning an Activity;
     * any other context type throws ClassCastException.
     */
    private static Activity getAppActivity() { return (Activity)DeadCells.getContext(); }

    private static GameSdkProxy gameSDK() { return GameSdkProxy.sharedInstance(); }

    // GAME LIFECYCLE ONLY

    static void onCreate(Bundle savedInstanceState)
    {
        log("Launching " + "Bilibili SDK");

        // The proxy receives onCreate and a user listener before init is requested, so user events
        // raised during or after init have a receiver.
        gameSDK().onCreate(getAppActivity(), savedInstanceState);
        gameSDK().setUserListener(new UserListenerDelegate());

        // +++ registers to the SDK's updates
        gameSDK().init(getAppActivity(), new CallbackListener()
        {
            @Override
            public void onSuccess(Bundle bundle)
            {
                log("GameSdkProxy.init onSuccess");
                // Until this runs, login() fails with SDK_NOT_INIT and checkLogin does nothing.
                isInit = true;
            }

            @Override
            public void onFailed(ObraTixError e)
            {
                logError("GameSdkProxy.init onFailed");
                isInit = false;
                // A failed init ends the whole process through doExit instead of letting the game
                // run without the SDK.
                doExit();
            }
        });

        // Opened without waiting for init. Methods that use preferences test it for null because
        // shutdown sets it back to null.
        preferences = getAppActivity().getSharedPreferences("bilibili-UO-DC", Context.MODE_PRIVATE);

        // purchaseProduct rejects any id that is not added here.
        addProduct(main_game_id);
        addProduct(old_game_bundle_id);
        addProduct(main_game_bundle_id);
    }

    /**
     * Starts nothing itself; it logs and returns whether the asynchronous init requested in
     * onCreate has succeeded at the time of the call.
     */
    public static boolean init()
    {
        log("Initializing " + "Bilibili SDK");

        return isSDKInit();
    }

    public static boolean isSDKInit()
    {
        return isInit;
    }

    // SHUTDOWN ACTION ONLY
    public static void shutdown()
    {
        // Clears user, role, server, preferences and the init flag; after this, login fails with
        // SDK_NOT_INIT and purchases fail with USER_NULL until onCreate runs again.
        log("Shutting down " + "Bilibili SDK");
        user = null;
        role = null;
        server = null;
        preferences = null;

        isConnecting = false;
        isInit = false;

        // Empties the ids that onCreate added; only another onCreate registers them again.
        if (products != null) products.clear();
    }

    static void onStart() { gameSDK().onStart(getAppActivity()); }
    /**
     * Clearing isConnecting here unblocks login() if the activity restarted while an SDK login or
     * logout was still open.
     */
    static void onRestart() { isConnecting = false; gameSDK().onRestart(getAppActivity()); }
    static void onResume()
    {
        gameSDK().onResume(getAppActivity());
        // After each resume, the local user is dropped if the SDK no longer reports a login, so
        // isLoggedIn turns false without a logout callback.
        checkLogin();
    }

    static void onPause() { gameSDK().onPause(getAppActivity()); }
    static void onStop() { gameSDK().onStop(getAppActivity()); }

    static void onDestroy() { gameSDK().onDestroy(getAppActivity()); }

    /**
     * This and the other lifecycle hooks pass their arguments unchanged to the SDK together with
     * the current activity.
     */
    static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        gameSDK().onActivityResult(getAppActivity(), requestCode, resultCode, data);
    }

    static void onNewIntent(Intent intent)
    {
        gameSDK().onNewIntent(getAppActivity(), intent);
    }

    static void onSaveInstanceState(Bundle outState)
    {
        gameSDK().onSaveInstanceState(getAppActivity(), outState);
    }

    static void onConfigurationChanged(Configuration configuration)
    {
        gameSDK().onConfigurationChanged(getAppActivity(), configuration);
    }

    static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        gameSDK().onRequestPermissionsResult(getAppActivity(), requestCode, permissions, grantResults);
    }

    // 'Back' asks to exit the game
    static void onBackPressed()
    {
        // Back never closes the activity directly; it follows the same SDK exit flow as
        // requestExit.
        requestExit();
    }

    /**
     * Teardown order is SDK destroy, activity finish, then process kill; System.exit is reached
     * only if killProcess has not already ended the process.
     */
    private static void doExit()
    {
        gameSDK().destroy(getAppActivity());

        getAppActivity().finish();
        Process.killProcess(Process.myPid());
        System.exit(0);
    }


    private static void confirmExit()
    {
        // dialogs must be built and shown on the UI thread
        getAppActivity().runOnUiThread(() ->
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getAppContext());
            // The positive button exits through doExit; the negative button has no listener, so it
            // only dismisses the dialog.
            dialog.setTitle("退出游戏").setMessage("勇士，真的要离开吗？").setPositiveButton("退出", (dialog1, which) -> { doExit(); })
                .setNegativeButton("取消", null);
            AlertDialog alert = dialog.create();
            alert.show();
        });
    }

    public static void requestExit()
    {
        log("Requesting exit");

        // The SDK either shows its own exit screen and calls onExit, or reports that it has none,
        // and then confirmExit asks the user.
        gameSDK().exit(getAppActivity(), new ExiterListener()
        {
            @Override
            public void onExit()
            {
                doExit();
            }

            // no exit screen from the SDK, ask the user ourselves
            @Override
            public void onNo3rdExiterProvide()
            {
                confirmExit();
            }
        });
    }

    // +++++ LOGIN & LOGOUT OF THIRD PARTY SDK +++++

    static void login()
    {
        // Checks run in order: init, then an open login or logout, then an existing user; the
        // existing-user case reports success without contacting the SDK.
        if (!isInit)
        {
            failCallback(AuthStatus.LOGIN, createCustomError(SDK_NOT_INIT));
            return;
        }
        if (isConnecting)
        {
            failCallback(AuthStatus.LOGIN, createCustomError(ALREADY_CONNECTING));
            return;
        }
        if (user != null)
        {
            user.log();

            successCallback(AuthStatus.LOGIN);
            return;
        }

        // The SDK login call returns nothing here; the result is delivered later through
        // onLoginSuccess or onLoginFailed, which clear both flags.
        isConnecting = true;
        manualLogin = true;

        gameSDK().login(getAppActivity());

    }

    public static void logout()
    {
        if (user == null)
        {
            failCallback(AuthStatus.LOGOUT, createCustomError(USER_NULL));
            return;
        }
        // Setting isConnecting makes login() refuse until onLogout runs; the user itself is
        // cleared only when the SDK reports the logout.
        isConnecting = true;

        gameSDK().logout(getAppActivity());
    }

    static void onLoginSuccess(User u)
    {
        // Replaces any previous user. The new LocalUser has productsOwned null, meaning ownership
        // is not yet checked, and nothing in this method fetches it.
        user = new LocalUser(u);
        user.log();

        manualLogin = false;

        // report the server and the role of the user to the SDK
        chooseServer();
        // The server report goes first, then the once-per-user role creation; any pending order
        // stored for this user id is then dropped, so the new session can place an order.
        createRole();
        removePendingOrder();

        isConnecting = false;

        // isConnecting is cleared before the result is posted, so isConnecting() already returns
        // false when native code handles it.
        successCallback(AuthStatus.LOGIN);
    }

    static void onLoginFailed(ObraTixError error)
    {
        logTaskFailure("login", error);

        manualLogin = false;
        isConnecting = false;

        failCallback(AuthStatus.LOGIN, error);
    }

    static void onLogout()
    {
        // The user is dropped before replying, so isLoggedIn is false by the time native code
        // handles the result.
        resetUser();
        isConnecting = false;

        // While manualLogin is still set, the reply is a failed LOGOUT with an empty message and
        // code 0; processError passes this on unchanged because 0 matches none of its cases.
        if (manualLogin)
        {
            // logged out during a manual login: reply with an empty error
            failCallback(AuthStatus.LOGOUT, createCustomError("", 0));
            return;
        }

        successCallback(AuthStatus.LOGOUT);
    }

    /**
     * A user counts as logged in only while its wrapped SDK user is non-null.
     */
    public static boolean isLoggedIn()
    {
        return user != null && user.isProfileComplete();
    }

    public static boolean isConnecting()
    {
        // A LocalUser holding a null SDK user is reported as connecting rather than as logged in.
        return isConnecting || (user != null && !user.isProfileComplete());
    }

    private static void checkLogin()
    {
        // Does nothing before init or while the SDK still reports a login; otherwise it clears the
        // local user and role without posting any callback.
        if (!isInit || gameSDK().isLogin(getAppActivity())) return;

        resetUser();
    }

    private static void resetUser()
    {
        // Clears only user and the cached role; server, preferences and the connecting flags are
        // left as they are.
        if (user == null) return;

        user = null;
        role = null;
    }

    /**
     * Sends the SDK an account-closing request whose JSON array holds one object: role_name set to
     * the user id, the fixed server name, and empty level and time. A reply whose "enabled" field
     * is "true" continues as logout(), which then produces the result; every other outcome goes
     * through failCallback.
     */
    private static void deleteAccount()
    {
        if (user == null || preferences == null)
        {
            failCallback(createCustomError(USER_NULL));
            return;
        }

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("role_name", user.nativeUser.userID);
            jsonObject.put("server_name", server_name);
            jsonObject.put("level", "");
            jsonObject.put("time", "");

            jsonArray.put(jsonObject);
        }
        catch (JSONException e)
        {
            // Both a JSON build error and a malformed reply use INVALID_JSON_FORMAT with code
            // -10001; processError has no case for that code, so native code receives it
            // unchanged.
            ObraTixError err = createCustomError(INVALID_JSON_FORMAT, -10001);
            logTaskError("Delete Account Request", err);
            failCallback(err);
            return;
        }

        gameSDK().closeAccountWithUserInfo(jsonArray.toString(), new CallbackListener()
        {
            @Override
            public void onSuccess(Bundle bundle)
            {
                String data;
                JSONObject obj;

                try
                {
                    // Expects bundle key "data" to hold JSON text with a string field "enabled"; a
                    // missing field or unparsable text raises JSONException and reaches the catch
                    // below.
                    data = bundle.getString("data");
                    obj = new JSONObject(data);
                    String enabled = obj.getString("enabled");

                    if ("true".equals(enabled))
                    {
                        // No success is posted here; logout() reports USER_NULL if the user was
                        // cleared in the meantime, and otherwise the SDK's logout result answers.
                        logout();
                    }
                    else
                    {
                        ObraTixError err = createCustomError(INVALID_JSON_FORMAT, -10001);
                        logTaskFailure("Delete Account Result (data)", err);
                        failCallback(err);
                    }
                }
                catch (JSONException e)
                {
                    ObraTixError err = createCustomError(INVALID_JSON_FORMAT, -10001);
                    logTaskError("Delete Account Result (json)", err);
                    failCallback(err);
                }
            }

            @Override
            public void onFailed(ObraTixError e)
            {
                logTaskFailure("Delete Account Request", e);
                failCallback(e);
            }
        });
    }

    // +++++ SERVER & ROLE CREATION FOR THIRD PARTY SDK+++++

    private static void chooseServer()
    {
        if (user == null) return;

        // EnterServer is reported on every login, unlike CreateRole, which the preferences limit
        // to once per user id.
        UserExtData extData = new UserExtData(UserExtData.Type.EnterServer, getRole(), getServer());
        gameSDK().setUserExtData(getAppActivity(), extData);
    }

    private static void createRole()
    {
        // the role is only reported once per user
        if (user == null || preferences == null) return;

        // The user id itself is the key: a boolean true that no method in this class removes, so
        // later logins for the same id skip the report.
        if (preferences.contains(user.nativeUser.userID))
        {
            log("Role already created for user (" + user.nativeUser.userID + ")");
            return;
        }

        log("Creating role for user (" + user.nativeUser.userID + ")");

        // The key is written before the SDK report, so later logins skip the report however this
        // one turned out.
        preferences.edit().putBoolean(user.nativeUser.userID, true).apply();
        UserExtData extData = new UserExtData(UserExtData.Type.CreateRole, getRole(), getServer());
        gameSDK().setUserExtData(getAppActivity(), extData);
    }

    private static UserExtData.Role getRole()
    {
        if (user == null) return null;

        // The role is cached in a static and cleared by shutdown and resetUser. The id is the same
        // for every user; only the name carries the user id.
        if (role == null)
        {
            // Parsed with radix 16 each time the cache is empty; the third Role argument is always
            // 1.
            long id = Long.valueOf("deadce11", 16);
            role = new UserExtData.Role(id, "DeadCells_Player(" + user.nativeUser.userID + ")", 1);
        }
        return role;
    }

    private static UserExtData.Server getServer()
    {
        if (server == null)
        {
            // Created once and kept until shutdown; resetUser leaves it in place, so every user in
            // the process shares this Server object.
            server = new UserExtData.Server(server_id, server_name, merchant_id, "bilibili");
        }
        return server;
    }

    // +++++ PRIVACY & USER AGREEMENT +++++

    private static void showPrivacyPolicy()
    {
        gameSDK().showPrivacyProtocol(getAppContext());
        // Success is posted right after the SDK is asked to show the page, not when the page is
        // closed.
        successCallback();
    }

    private static void showUserAgreement()
    {
        gameSDK().showUserProtocol(getAppContext());
        successCallback();
    }

    // +++++ PRODUCTS & ORDERING STUFF +++++

    private static void addProduct(String productID)
    {
        log("Adding product with id " + productID);
        // Being a HashSet, adding an id twice has no further effect.
        products.add(productID);
    }

    private static void restorePurchases()
    {
        log(" *** restorePurchases *** called while user is " + (user == null ? "null" : "valid"));

        if (user == null)
        {
            failCallback(createCustomError(USER_NULL));
            return;
        }

        // The completion checks user again because the history read is asynchronous and a logout
        // may clear the user meanwhile; after that, a null error means success.
        Consumer<ObraTixError> onPullProductsCompleted = (e) ->
        {
            if (user == null)
            {
                failCallback(createCustomError(USER_NULL));
                return;
            }
            if (e != null)
            {
                failCallback(e);
                return;
            }

            successCallback();
        };
        pullProducts(onPullProductsCompleted);
    }

    // reads the whole purchase history and records every known product the user owns
    private static void pullProducts(Consumer<ObraTixError> onPullProductsCompleted)
    {
        log(" *** pullProducts *** called while user is " + (user == null ? "null" : "valid"));
        // Starts at token "START" with allMatches true, so every page is read and only orders
        // whose product id is in products are kept.
        readPurchaseHistory(
            "START",
            true,
            (o) -> products.contains(o.product_id),
            (orders) ->
            {
                log(" *** pullProducts >>> readPurchaseHistory *** completed and user is " + (user == null ? "null" : "valid"));

                // first check if the user wasn't nulled in the meantime
                if (user == null) return;

                // A failed query also arrives here as null, so ownership is marked as checked
                // after a failed read as well.
                if (orders == null || orders.isEmpty())
                {
                    // marks the ownership as checked even when nothing is owned
                    log(" *** pullProducts >>> readPurchaseHistory *** returned null or empty");
                    user.addProductOwnership(null);
                }
                else
                {
                    log(" *** pullProducts >>> readPurchaseHistory *** returned " + orders.size() + " elements");
                    for (HistoryOrder order : orders)
                    {
                        // This loop only adds ids, so ids recorded earlier in the session stay
                        // owned even if a later read does not return them.
                        user.addProductOwnership(order.product_id);
                    }
                }

                user.dumpOwnedProducts();
            },
            onPullProductsCompleted);
    }

    /**
     * Reads the history one page at a time and calls itself with the SDK's next token. On each
     * path onReadCompleted runs once and then onComplete: null list and an error on failure or
     * missing user, or the list built on the last page read and a null error.
     */
    private static void readPurchaseHistory(String orderToken, boolean allMatches, Predicate<HistoryOrder> isMatch, Consumer<ArrayList<HistoryOrder>> onReadCompleted, Consumer<ObraTixError> onComplete)
    {
        log(" *** readPurchaseHistory *** called for token " + orderToken + " while user is " + (user == null ? "null" : "valid"));
        if (user == null)
        {
            onReadCompleted.accept(null);
            onComplete.accept(createCustomError(USER_NULL));
            return;
        }

        log(" *** readPurchaseHistory *** from token " + orderToken + " - " + (allMatches? "reading all records" : "partial read"));

        // Each request asks for up to 50 orders; the 6 beside it is passed to the SDK unchanged.
        int maxQueryAmount = 50;
        gameSDK().queryHistoryOrders(getAppActivity(), 6, maxQueryAmount, orderToken, new OrderListCallbackListener()
        {
            @Override
            public void onSuccess(List<HistoryOrderModel> orders, boolean hasMore, String nextOrderToken)
            {
                log("Got purchase history results " + (orders == null ? "(empty)" : ("(" + orders.size() + " elements)")) + ", user is " + (user == null ? "null" : "valid"));

                if (user == null)
                {
                    onReadCompleted.accept(null);
                    onComplete.accept(createCustomError(USER_NULL));
                    return;
                }

                boolean hasRecords = false;
                // Holds only the matches of the page being handled; it is not passed into the
                // recursive call.
                ArrayList<HistoryOrder> result = new ArrayList<>();

                if (orders != null && !orders.isEmpty())
                {
                    HistoryOrder x = null;
                    for (int i = 0; i < orders.size(); i++)
                    {
                        // In a partial read the loop stops after the first match, so result holds
                        // at most one order.
                        if (!allMatches && hasRecords) break;

                        // One HistoryOrder is reused across non-matching rows and replaced only
                        // after a match is stored, so each stored element is a separate object.
                        if (x == null) { x = new HistoryOrder(); }
                        x.product_id = orders.get(i).product_id;
                        x.order_no = orders.get(i).order_no;

                        if (isMatch.test(x))
                        {
                            log("Selected history record --- {\n\tpId: " + x.product_id + "\n\torderNo: " + x.order_no + "\n}");
                            hasRecords = true;
                            result.add(x);
                            x = null;
                        }
                    }
                }

                // reads the next page unless a partial read already found a match
                if (hasMore && (allMatches || !hasRecords))
                {
                    // Example: a partial read, page 1 has no match and hasMore is true, so page 2
                    // is requested with nextOrderToken; a match there, or hasMore false, ends the
                    // chain.
                    readPurchaseHistory(nextOrderToken, allMatches, isMatch, onReadCompleted, onComplete);
                    return;
                }

                log(" *** readPurchaseHistory *** complete with " + result.size() + " element(s) selected");
                onReadCompleted.accept(result);
                onComplete.accept(null);
            }

            @Override
            public void onFailed(ObraTixError error)
            {
                // A failure on any page ends the whole chain with a null list and the SDK's error.
                logTaskFailure("Read Purchase History", error);
                onReadCompleted.accept(null);
                onComplete.accept(error);
            }
        });
    }

    // checks the purchase history for a specific product
    private static void checkOwnsProduct(String productID, Consumer<ObraTixError> onProductValidated)
    {
        // The caller learns the outcome by asking user afterwards, since onProductValidated
        // receives only an error or null.
        log(" *** checkOwnsProduct *** called while user is " + (user == null ? "null" : "valid"));

        if (user == null)
        {
            onProductValidated.accept(createCustomError(USER_NULL));
            return;
        }

        if (productID == null)
        {
            onProductValidated.accept(createCustomError(PRODUCT_UNKNOWN));
            return;
        }
        // A partial read (allMatches false) that stops at the first order for productID.
        readPurchaseHistory(
            "START",
            false,
            (o) -> productID.equals(o.product_id),
            (orders) ->
            {
                log(" *** checkOwnsProduct >>> readPurchaseHistory *** completed and user is " + (user == null ? "null" : "valid"));

                // first check if the user wasn't nulled in the meantime
                if (user == null) return;

                if (orders == null || orders.isEmpty())
                {
                    // marks the ownership as checked even when nothing is owned
                    log(" *** checkOwnsProduct >>> readPurchaseHistory *** returned null or empty");
                    user.addProductOwnership(null);
                }
                else
                {
                    log(" *** checkOwnsProduct >>> readPurchaseHistory *** returned " + orders.size() + " elements");
                    for (HistoryOrder order : orders)
                    {
                        user.addProductOwnership(order.product_id);
                    }
                }

                user.dumpOwnedProducts();
            },
            onProductValidated);
    }

    // checks the purchase history for a specific order number
    private static void checkOrderCompleted(String orderNumber, Consumer<ObraTixError> onProductValidated)
    {
        // Follows checkOwnsProduct but matches on the order number; the matched order's product id
        // is the one recorded as owned.
        log(" *** checkOrderCompleted *** called while user is " + (user == null ? "null" : "valid"));
        if (user == null)
        {
            onProductValidated.accept(createCustomError(USER_NULL));
            return;
        }

        if (orderNumber == null)
        {
            onProductValidated.accept(createCustomError(ORDER_UNKNOWN));
            return;
        }

        readPurchaseHistory(
            "START",
            false,
            (o) -> orderNumber.equals(o.order_no),
            (orders) ->
            {
                log(" *** checkOrderCompleted >>> readPurchaseHistory *** completed and user is " + (user == null ? "null" : "valid"));

                // first check if the user wasn't nulled in the meantime
                if (user == null) return;

                if (orders == null || orders.isEmpty())
                {
                    // marks the ownership as checked even when nothing is owned
                    log(" *** checkOrderCompleted >>> readPurchaseHistory *** returned null or empty");
                    user.addProductOwnership(null);
                }
                else
                {
                    log(" *** checkOrderCompleted >>> readPurchaseHistory *** returned " + orders.size() + " elements");
                    for (HistoryOrder order : orders)
                    {
                        user.addProductOwnership(order.product_id);
                    }
                }

                user.dumpOwnedProducts();
            },
            onProductValidated);
    }

    // stores the order until it is confirmed, so that no second order is created meanwhile
    private static void registerPendingOrder(String orderNumber, String productID)
    {
        if (user == null || preferences == null) return;

        log("Saving pending order [" + orderNumber + "] for user (" + user.nativeUser.userID + ")");
        // Keys are the user id plus "_pendingOrder" and "_pendingProduct", written in two separate
        // edits that apply() commits asynchronously.
        preferences.edit().putString(user.nativeUser.userID + "_pendingOrder", orderNumber).apply();
        preferences.edit().putString(user.nativeUser.userID + "_pendingProduct", productID).apply();
    }

    // check if the current user has a stored order that isn't confirmed yet
    public static boolean hasPendingOrder()
    {
        if (user == null || preferences == null) return false;

        // The presence of the order key alone means pending; the product key is read to detect an
        // order that has since completed.
        boolean hasOrder = preferences.contains(user.nativeUser.userID + "_pendingOrder");
        String pendingProduct = preferences.getString(user.nativeUser.userID + "_pendingProduct", null);

        // the order is complete once its product is owned
        if (hasOrder && pendingProduct != null && user != null && user.ownsProduct(pendingProduct))
        {
            removePendingOrder();
            return false;
        }

        return hasOrder;
    }

    /**
     * Called on login, on a completed purchase and when a product turns out to be owned already;
     * each key is removed only if present.
     */
    private static void removePendingOrder()
    {
        if (user == null || preferences == null) return;

        log("Removing pending order for user (" + user.nativeUser.userID + ")");
        String userOrderString = user.nativeUser.userID + "_pendingOrder";
        if (preferences.contains(userOrderString))
        {
            preferences.edit().remove(userOrderString).apply();
        }

        userOrderString = user.nativeUser.userID + "_pendingProduct";
        if (preferences.contains(userOrderString))
        {
            preferences.edit().remove(userOrderString).apply();
        }
    }

    public static boolean doesOwnGame()
    {
        if (user == null) return false;
        // True when main_game_id is owned directly or through one of its bundles; false while
        // ownership has not been checked yet.
        return user.hasPurchasedGame();
    }

    public static void purchaseGame(boolean useSpecialProduct)
    {
        // Either id passes the products check, since onCreate registers both.
        purchaseProduct(useSpecialProduct ? main_game_bundle_id : main_game_id);
    }

    /**
     * Checks run in order: user, pending order, known id. Then an asynchronous ownership read
     * runs, and an order is posted only if the product is not owned. Each failure reaches native
     * code through failCallback.
     */
    private static void purchaseProduct(String productID)
    {
        if (user == null)
        {
            failCallback(createCustomError(USER_NULL));
            return;
        }
        if (hasPendingOrder())
        {
            failCallback(createCustomError(PENDING_ORDER, PENDING_ORDER_ERROR_CODE));
            return;
        }
        if (!products.contains(productID))
        {
            ObraTixError err = createCustomError(PRODUCT_UNKNOWN);
            logTaskError("Purchase Product", err);
            failCallback(err);
            return;
        }

        // check the ownership before creating a new order
        Consumer<ObraTixError> onCheckComplete = (error) ->
        {
            if (user == null)
            {
                failCallback(createCustomError(USER_NULL));
                return;
            }
            if (error != null)
            {
                failCallback(error);
                return;
            }
            // Only a direct entry for productID counts here; bundle ownership is not consulted.
            if (user.ownsProduct(productID))
            {
                removePendingOrder();
                // This code and message are returned for any product found owned, not only the
                // base game.
                ObraTixError err = createCustomError(GAME_ALREADY_UNLOCKED, GAME_ALREADY_UNLOCKED_ERROR_CODE);
                logTaskError("Purchase Product", err);
                failCallback(err);
                return;
            }
            postPurchaseOrder(productID);
        };
        checkOwnsProduct(productID, onCheckComplete);
    }

    private static void postPurchaseOrder(String productID)
    {
        if (user == null)
        {
            failCallback(createCustomError(USER_NULL));
            return;
        }

        gameSDK().singleGamePay(getAppActivity(), productID, new CallbackListener()
        {
            @Override
            public void onSuccess(Bundle bundle)
            {
                log("Game purchase order sent !out_trade_no : " + bundle.getString("out_trade_no") + " - bs_trade_no :" + bundle.getString("bs_out_trade_no"));
                // This value becomes the pending order number and is later matched against
                // order_no in the history.
                String orderNumber = bundle.getString("bs_out_trade_no");
                registerPendingOrder(orderNumber, productID);

                // the purchase succeeds only once the order shows up in the purchase history
                Consumer<ObraTixError> onProductValidated = (error) ->
                {
                    if (user == null)
                    {
                        failCallback(createCustomError(USER_NULL));
                        return;
                    }
                    if (error != null)
                    {
                        // an error is only logged, the ownership decides the result
                        logTaskError("Check order Completed", error);
                    }
                    if (user.ownsProduct(productID))
                    {
                        removePendingOrder();
                        successCallback();
                    }
                    else
                    {
                        // the order stays pending
                        failCallback(createCustomError(PENDING_ORDER, PENDING_ORDER_ERROR_CODE));
                    }
                };
                // Example: payment succeeds and the order is stored as pending. If the partial
                // history read finds that order number, its product is added, the keys are removed
                // and success is posted. Otherwise native code gets PENDING_ORDER, the keys stay,
                // and purchases are refused until hasPendingOrder sees the product owned or a new
                // login clears them.
                checkOrderCompleted(orderNumber, onProductValidated);
            }

            @Override
            public void onFailed(ObraTixError error)
            {
                logTaskFailure("Post Purchase Order", error);
                // The SDK's code is kept but its message is replaced by a fixed text before
                // processError sees it.
                failCallback(createCustomError("支付失败", error.getErrorCode()));
            }
        });
    }

    /**
     * Requires the base game as well. With it, owning productKey directly or any bundle listed for
     * it counts; example: owning the game and product006 makes product002 count as owned.
     */
    public static boolean doesOwnDLC(String productKey)
    {
        if (user == null) return false;
        return user.hasPurchasedGame() && (user.ownsProduct(productKey) || user.ownsProductInBundle(productKey));
    }

    public static void purchaseDLC(String productKey)
    {
        if (user == null)
        {
            failCallback(createCustomError(USER_NULL));
            return;
        }

        if (doesOwnDLC(productKey))
        {
            failCallback(createCustomError(DLC_ALREADY_UNLOCKED));
            return;
        }

        log("purchaseDLC called while user is " + (user == null ? "null" : "valid"));
        // purchaseProduct still rejects productKey unless it is in products, which onCreate fills
        // only with the three base-game ids.
        purchaseProduct(productKey);
    }

    // CHANNEL ID //

    public static int getChannel()
    {
        // Returns the SDK's channel id unchanged.
        return gameSDK().channelid();
    }

    public static void openCloudManager(String folderPath)
    {
        log("Opening Cloud Storage Manager with path " + folderPath);
        // The path is resolved through AndroidUtils and then given to the cloud-storage manager
        // together with the current time in milliseconds.
        folderPath = AndroidUtils.getAppSpecificFilePath(folderPath);

        long time = System.currentTimeMillis();
        CloudStorageUtil.getInstance().openArchiveManager(getAppActivity(), folderPath, "DC_Bilibili", time, new CallbackListener()
        {
            @Override
            public void onSuccess(Bundle bundle)
            {
                log("Successfully opened Cloud Manager Interface");
                successCallback();
            }

            @Override
            public void onFailed(ObraTixError err)
            {
                logTaskFailure("Cloud Manager Interface", err);
                failCallback(err);
            }
        });
    }

    // +++++ CALLBACKS FOR THIRD PARTY THINGIES +++++

    // handles an SDK error (exit, logout or dialog) and returns the message and code to report
    private static Map.Entry<String, Integer> processError(ObraTixError error) { return processError(error, null); }
    /**
     * Codes -101 and -102 show a dialog that exits the process on close. -104 silently drops the
     * user, while 500100 and 500101 drop it and show a dialog that runs noDialogCallback. -103,
     * -105 and -202 are reported with an empty message and code 0. Any other code comes back
     * unchanged with no side effect.
     */
    private static Map.Entry<String, Integer> processError(ObraTixError error, @Nullable Runnable noDialogCallback)
    {
        boolean hideDebugTxt = false;

        boolean kill = false;
        boolean logout = false;
        boolean showError = false;

        switch (error.getErrorCode())
        {
            case -102:
            case -101:
                kill = true;
                break;

            case -104:
                logout = true;
                break;

            case 500100:
            case 500101:
                logout = true;
                showError = true;
                break;

            case -105:
            case -103:
            case -202:
                hideDebugTxt = true;
                break;
        }

        if (kill)
        {
            showError(error.getErrorMessage(), ThirdPartySDK::doExit);
        }
        else
        {
            if (logout)
            {
                resetUser();
            }

            if (showError)
            {
                showError(error.getErrorMessage(), noDialogCallback);
            }
        }

        // Example: code -103 returns ("", 0) whatever its message; code 500100 returns its own
        // message and code after clearing the user and scheduling the dialog.
        return new AbstractMap.SimpleEntry<>(hideDebugTxt ? "" : error.getErrorMessage(), hideDebugTxt ? 0 : error.getErrorCode());
    }

    /**
     * modal is set on the calling thread before the dialog is built, so the failCallback that
     * called processError already sees it. The dialog cannot be cancelled, and only its button
     * clears modal and runs onDismiss.
     */
    private static void showError(String message, @Nullable Runnable onDismiss)
    {
        // callbacks are held back while the dialog is shown
        modal = true;
        getAppActivity().runOnUiThread(() ->
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getAppContext());
            dialog.setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.close_app, (dialog1, which) ->
                {
                    modal = false;
                    if (onDismiss != null)
                    {
                        onDismiss.run();
                    }
                });
            AlertDialog alert = dialog.create();
            alert.show();
        });
    }

    // implemented in native code
    public static native void onUserAuthChanged(int status, boolean result, String message, int code);
    /**
     * onAsyncOpComplete carries results that have no auth status; onUserAuthChanged also receives
     * the AuthStatus ordinal.
     */
    public static native void onAsyncOpComplete(boolean result, String message, int code);

    private static ObraTixError createCustomError(String message) { return createCustomError(message, CUSTOM_ERROR_CODE); }
    /**
     * None of the local codes (-6666, -6667, -6668, -10001, 0) match a processError case, so they
     * reach native code unchanged.
     */
    private static ObraTixError createCustomError(String errorMessage, Integer errorCode)
    {
        ObraTixError error = new ObraTixError();
        error.setErrorCode(errorCode);
        error.setErrorMessage(errorMessage);
        return error;
    }

    /**
     * Both success overloads carry an empty message and code 0.
     */
    private static void successCallback() { postCallback(true, "", 0); }
    private static void successCallback(AuthStatus status) { postCallback(status, true, "", 0); }

    private static void failCallback(ObraTixError error)
    {
        // The lambda runs only if processError shows a dialog for 500100 or 500101; when the
        // button is pressed it posts a failure with code -1 in place of the result skipped below.
        Map.Entry<String, Integer> errInfos = processError(error, () -> postCallback(false, "", -1));
        // While any error dialog is open this failure is not posted. For the exit codes nothing is
        // posted, because the dialog's button ends the process.
        if (modal) return;
        postCallback(false, errInfos.getKey(), errInfos.getValue());
    }
    private static void failCallback(AuthStatus status, ObraTixError error)
    {
        Map.Entry<String, Integer> errInfos = processError(error, () -> postCallback(status, false, "", -1));
        if (modal) return;
        postCallback(status, false, errInfos.getKey(), errInfos.getValue());
    }

    // results are delivered to native code on the game thread
    private static void postCallback(boolean result, String message, Integer code)
    {
        // The native callback runs on the game thread through AndroidUtils, whichever thread the
        // SDK result arrived on.
        AndroidUtils.runOnGameThread(() ->
        {
            ThirdPartySDK.onAsyncOpComplete(result, message, code);
        });
    }
    private static void postCallback(AuthStatus status, boolean result, String message, Integer code)
    {
        // Only the ordinal reaches native code, so reordering the AuthStatus constants changes
        // what native code receives.
        int statusNum = status.ordinal();
        AndroidUtils.runOnGameThread(() ->
        {
            ThirdPartySDK.onUserAuthChanged(statusNum, result, message, code);
        });
    }

    // +++++ CLASSES & STUFF +++++

    // wraps the SDK user with the products it owns
    private static class LocalUser
    {
        // --- declarations
        User nativeUser;

        // --- supplementary data
        HashSet<String> productsOwned;

        // --- manual initializations

        LocalUser(User u)
        {
            // productsOwned starts null: null means never checked, and an empty set means checked
            // with nothing owned; log and dumpOwnedProducts print these two states differently.
            this.nativeUser = u;
        }

        LocalUser()
        {
            this.nativeUser = new User();
        }

        void log()
        {
            if (nativeUser == null)
            {
                ThirdPartySDK.log("USER invalid");
                return;
            }
            String owned = "unknown";
            if (productsOwned != null)
            {
                if (productsOwned.isEmpty()) { owned = "no purchases recorded"; }
                else
                {
                    owned = "\n";
                    for (String s : productsOwned)
                    {
                        owned += "\t\t- " + s + "\n";
                    }
                }
            }
            ThirdPartySDK.log("USER (" + nativeUser.userID + ")" +
                "\n\tusername on channel: " + nativeUser.channelUName +
                "\n\tuid on channel: " + nativeUser.channelUID +
                "\n\tgame owned: " + owned);
        }

        boolean hasPurchasedGame()
        {
            // Example: owning product012 or product013, the bundles listed for main_game_id, also
            // counts as the base game.
            return ownsProduct(ThirdPartySDK.main_game_id) || ownsProductInBundle(ThirdPartySDK.main_game_id);
        }

        boolean isProfileComplete()
        {
            return nativeUser != null;
        }

        void addProductOwnership(String productID)
        {
            ThirdPartySDK.log("User addProductOwnership for " + productID);
            if (productsOwned == null)
            {
                productsOwned = new HashSet<>();
            }
            // Null or empty ids are ignored, but the set is still created; this is how a read with
            // no match marks ownership as checked.
            if (productID != null && !productID.isEmpty())
            {
                productsOwned.add(productID);
            }
        }

        void removeProductOwnership(String productID)
        {
            ThirdPartySDK.log("User removeProductOwnership for " + productID);
            if (productsOwned != null && productID != null)
            {
                productsOwned.remove(productID);
            }
        }

        boolean ownsProduct(String productID)
        {
            // Returns false both when ownership was never checked and when the id is absent.
            return productsOwned != null && productsOwned.contains(productID);
        }

        // true if the user owns a bundle that contains the product
        boolean ownsProductInBundle(String productID)
        {
            // Looks up productID as a key in BUNDLES_LISTING, so ids without an entry return false
            // here. Example: for product005 only product013 or product014 count.
            if (productsOwned == null || productsOwned.isEmpty()) return false;
            String[] bundle = BUNDLES_LISTING.get(productID);
            if (bundle != null)
            {
                for (String id : bundle)
                {
                    if (productsOwned.contains(id))
                    {
                        return true;
                    }
                }
            }

            return false;
        }

        void dumpOwnedProducts()
        {
            if (productsOwned == null)
            {
                ThirdPartySDK.log("USER (" + nativeUser.userID + ") never checked for product ownership");
            }
            else if (productsOwned.isEmpty())
            {
                ThirdPartySDK.log("USER (" + nativeUser.userID + ") does not own any product");
            }
            else
            {
                String log = "USER (" + nativeUser.userID + ") owns " + productsOwned.size() + " products :\n";
                for (String s : productsOwned)
                {
                    log += "\t- " + s + "\n";
                }
                ThirdPartySDK.log(log);
            }
        }
    }

    private static class HistoryOrder
    {
        /**
         * Only these two fields are copied from each HistoryOrderModel; the match predicates test
         * one or the other.
         */
        public String order_no;
        public String product_id;
    }

    // +++++ Logging +++++

    private static void log(String txt)
    {
        // Every log level uses DeadCells.LOG_TAG plus a fixed prefix, so this class's messages can
        // be filtered together.
        Log.d(DeadCells.LOG_TAG, "[BILIBILI-UO] " + txt);
    }

    private static void logWarning(String txt)
    {
        Log.w(DeadCells.LOG_TAG, "[BILIBILI-UO] " + txt);
    }

    private static void logError(String txt)
    {
        Log.e(DeadCells.LOG_TAG, "[BILIBILI-UO] " + txt);
    }

    private static void logTaskFailure(String purpose, ObraTixError err)
    {
        logWarning(purpose + " failed !\n" + dumpErr(err));
    }

    private static void logTaskError(String purpose, ObraTixError err)
    {
        logError(purpose + " encountered an error !\n" + dumpErr(err));
    }

    private static String dumpErr(ObraTixError err)
    {
        return "\t- ErrorCode : " + err.getErrorCode() +
            "\n\t- ErrorMessage : " + err.getErrorMessage();
    }

    // NATIVE NO-OP CALLS

    public static void forceOwnershipAdd(String productID) {}
    /**
     * Both bodies are empty, so calls to them change no ownership state.
     */
    public static void forceOwnershipRemove(String productID) {}
}
