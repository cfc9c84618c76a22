/*
 * Stand-in for the native game engine: receives ThirdPartySDK's native callbacks.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.renvarel.deadcells.mobile.ThirdPartySDK")
public class ShadowThirdPartySDK {
    @Implementation
    protected static void onUserAuthChanged(int status, boolean result, String message, int code) {
        Engine.received("onUserAuthChanged", status, result, message, code);
    }

    @Implementation
    protected static void onAsyncOpComplete(boolean result, String message, int code) {
        Engine.received("onAsyncOpComplete", result, message, code);
    }
}
