/*
 * Stand-in for the native game engine: receives NativeWebView's native callbacks.
 */
package engine;

import com.renvarel.hlmobile.NativeWebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeWebView.class)
public class ShadowNativeWebView {
    @Implementation
    protected static void onInit() {
        Engine.received("onInit");
    }

    @Implementation
    protected static void onPageLoaded(String url) {
        Engine.received("onPageLoaded", url);
    }

    @Implementation
    protected static void onError(String message) {
        Engine.received("onError", message);
    }

    @Implementation
    protected static void onClose() {
        Engine.received("onClose");
    }
}
