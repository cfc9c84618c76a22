/*
 * Example: an activity shows the scanner dialog; the camera reads a code, then the gallery does.
 * Run: mvn -q test -Dtest=QrExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.base.qrcodeimpl.zxing.CaptureFragment;
import com.base.qrcodeinterface.IResultCallback;
import com.base.qrcodeinterface.QrConfig;
import com.base.qrcodeinterface.QrException;

import device.Gallery;
import device.Scene;
import device.Screen;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class QrExample {

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted before show, so the camera permission is already held when the scanner's view
        // comes up.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        QrConfig config = new QrConfig();
        config.cornerColor = 0xFF00A1D6;
        config.scanLineColor = 0xFF00A1D6;
        config.tipsText = "将二维码放入框内，即可自动扫描";

        CaptureFragment scanner = show(activity, config);
        // the camera's surface is ready, and the camera sees a code
        SurfaceView surface = Screen.find(scanner.getView(), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Robolectric's fake holder reports no surface on its own, so the test calls
        // surfaceCreated on each registered callback. Through CaptureHelper, that call opens the
        // camera.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        // Reflection reads the private mCaptureHelper field and then its camera. getDeclaredField
        // only sees fields declared on the object's own class, so renaming either field, or moving
        // it to a superclass, makes this throw NoSuchFieldException.
        Camera camera = (Camera) field(field(scanner, "mCaptureHelper"), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The synthetic frame uses the camera's own preview size, because the decoder reads width
        // × height luminance bytes from it.
        shadowOf(camera).invokePreviewCallback(Scene.frame("https://www.example.com/qr/camera", size.width, size.height));
        // Decoding happens on the helper's worker and the text is posted to the main looper, so
        // the test keeps idling that looper for a second.
        waitMain(1000);

        // a picture from the gallery
        scanner = show(activity, config);
        Uri picture = Gallery.add(activity, "https://www.example.com/qr/gallery");
        // Calls onActivityResult directly with the picture's uri, as if the gallery picker had
        // returned it.
        scanner.onActivityResult(CaptureFragment.REQUEST_CODE_GALLERY_PICK, Activity.RESULT_OK, new Intent().setData(picture));
        waitMain(1000);
    }

    private static CaptureFragment show(Activity activity, QrConfig config) {
        CaptureFragment scanner = CaptureFragment.newInstance(config);
        scanner.setResultCallback(new IResultCallback<String>() {
            public void onSuccess(String text) { System.out.println("scanned: " + text); }
            public void onFailed(QrException e) { System.out.println("failed: " + e.code + " " + e.getMessage()); }
        });
        scanner.setTrackDataCallback((event, data) -> System.out.println("track " + event + " " + data));
        scanner.show(activity.getFragmentManager(), "qr");
        // Runs the pending transaction now and idles the looper, so the fragment's view exists
        // when the caller asks for it.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        return scanner;
    }

    private static void waitMain(long millis) throws InterruptedException {
        // Idles the main looper every 10 ms until the deadline, about 100 passes for 1000 ms, so
        // results posted from worker threads get to run.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
