/*
 * These Robolectric tests drive the scanner dialog through its public entry points and check two
 * recorders. The list results gets one line per outcome, "ok <text>" or "failed <code>", and the
 * list tracks gets one line per tracking event. show builds a fresh scanner from the shared config
 * and wires both recorders and the optional interceptor. It then flushes the fragment transaction
 * and the main looper, so the view exists when show returns. Camera frames and gallery pictures
 * come from the device helpers. waitMain keeps idling the main looper so that results produced on
 * other threads are delivered before the asserts run.
 */
package com.base.qrcodeimpl.zxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.qrcodeinterface.IResultCallback;
import com.base.qrcodeinterface.QrCodeInterceptor;
import com.base.qrcodeinterface.QrConfig;
import com.base.qrcodeinterface.QrException;

import device.Gallery;
import device.Scene;
import device.Screen;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

/** Camera scan, gallery scan, permission flow, cancel and tracking, hot-fix hook, paths. */
@RunWith(RobolectricTestRunner.class)
public class CaptureFragmentTest {
    /**
     * JUnit builds a new test instance for each test, so every test starts with its own activity,
     * config and empty recorders; config changes affect only the later show calls of that test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final QrConfig config = new QrConfig();
    private final List<String> results = new ArrayList<>();
    private final List<String> tracks = new ArrayList<>();

    @Test
    public void theCameraReadsACode() throws Exception {
        // Granted before show, so the scanner opens the preview instead of asking for the camera.
        grantCamera();
        config.tipsText = "扫描二维码";
        CaptureFragment scanner = show(null);
        ViewfinderView finder = Screen.find(scanner.getView(), ViewfinderView.class);
        assertEquals("扫描二维码", field(finder, "labelText"));
        Camera camera = openCamera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame without a code adds nothing to results, so the scanner keeps reading frames
        // until the second frame yields the link.
        shadowOf(camera).invokePreviewCallback(Scene.frame(null, size.width, size.height));
        waitMain();
        assertEquals(new ArrayList<>(), results);
        shadowOf(camera).invokePreviewCallback(Scene.frame("https://example.com/q1", size.width, size.height));
        waitMain();
        assertEquals(Arrays.asList("ok https://example.com/q1"), results);
        // show records the page event; a success records result=1 with the decoded link.
        assertEquals(Arrays.asList("page {}", "finish {result=1, link=https://example.com/q1}"), tracks);
        // After a success the dialog is dismissed, so getDialog returns null.
        assertNull(scanner.getDialog());
    }

    @Test
    public void theGalleryEntryFollowsTheOrientationUnlessDisabled() {
        grantCamera();
        View root = show(null).getView();
        // In the default portrait configuration only the vertical gallery entry is visible.
        assertEquals(View.VISIBLE, root.findViewById(id("layout_qr_gallery_vert")).getVisibility());
        assertEquals(View.GONE, root.findViewById(id("layout_qr_gallery_land")).getVisibility());
        config.disabledGallery = true;
        // With disabledGallery set, both entries stay hidden even in landscape, where the
        // landscape entry would otherwise apply.
        RuntimeEnvironment.setQualifiers("+land");
        root = show(null).getView();
        assertEquals(View.GONE, root.findViewById(id("layout_qr_gallery_vert")).getVisibility());
        assertEquals(View.GONE, root.findViewById(id("layout_qr_gallery_land")).getVisibility());
    }

    @Test
    public void aPictureFromTheGalleryIsDecodedOffTheMainThread() throws Exception {
        grantCamera();
        CaptureFragment scanner = show(null);
        // The click starts an image pick; the test skips the picker and feeds the chosen picture
        // back through onActivityResult.
        scanner.getView().findViewById(id("layout_qr_gallery_vert")).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        scanner.onActivityResult(CaptureFragment.REQUEST_CODE_GALLERY_PICK, Activity.RESULT_OK, picture("https://example.com/q2"));
        waitMain();
        assertEquals(Arrays.asList("ok https://example.com/q2"), results);
        // Index 1 because index 0 is the page event recorded by show.
        assertEquals("gallery {}", tracks.get(1));

        // A second scanner gets a picture with no code and fails with -8; it is at index 1 after
        // the first scanner's success.
        show(null).onActivityResult(CaptureFragment.REQUEST_CODE_GALLERY_PICK, Activity.RESULT_OK, picture(null));
        waitMain();
        assertEquals("failed -8", results.get(1));
    }

    @Test
    public void aDeniedCameraEndsTheScan() {
        CaptureFragment scanner = show(null);
        // Without a grant, showing the scanner asks for the camera at once.
        assertEquals(Manifest.permission.CAMERA, requestedPermission());
        // -1 is PackageManager.PERMISSION_DENIED; with no interceptor the denial ends the scan
        // with -3.
        scanner.onRequestPermissionsResult(CaptureFragment.REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertEquals(Arrays.asList("failed -3"), results);
    }

    @Test
    public void anInterceptorTakesThePermissionFlowOver() {
        List<Object> asked = new ArrayList<>();
        CaptureFragment scanner = show(new QrCodeInterceptor() {
            public boolean askPermissionBefore(PermissionHandler handler) {
                // Returning true keeps the scanner from asking; the request waits until the stored
                // handler's askPermission is called.
                asked.add(handler);
                return true;
            }

            public boolean whenPermissionDenied(PermissionDeniedReason reason, PermissionHandler handler) {
                asked.add(reason);
                handler.toPermissionSystemSetting();
                return true;
            }
        });
        assertNull(requestedPermission());
        ((QrCodeInterceptor.PermissionHandler) asked.get(0)).askPermission();
        assertEquals(Manifest.permission.CAMERA, requestedPermission());
        scanner.onRequestPermissionsResult(CaptureFragment.REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        // no rationale after a denial: the user chose not to be asked again
        assertSame(QrCodeInterceptor.PermissionDeniedReason.NEVER_SHOW, asked.get(1));
        // toPermissionSystemSetting opens the app's details page, addressed by a "package:" URI
        // with this app's package name.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // back from the settings with the camera granted, the scan starts
        grantCamera();
        // The pause and resume pair makes the scanner check the permission again; with the grant
        // in place the preview surface appears and no failure is recorded.
        scanner.onPause();
        scanner.onResume();
        assertNotNull(Screen.find(scanner.getView(), SurfaceView.class));
        assertEquals(new ArrayList<>(), results);
    }

    @Test
    public void aDenialIsToldApartByTheRationale() {
        List<QrCodeInterceptor.PermissionDeniedReason> reasons = new ArrayList<>();
        CaptureFragment scanner = show(new QrCodeInterceptor() {
            public boolean askPermissionBefore(PermissionHandler handler) {
                // Returning false lets the scanner ask the system itself.
                return false;
            }

            public boolean whenPermissionDenied(PermissionDeniedReason reason, PermissionHandler handler) {
                reasons.add(reason);
                handler.askPermission();
                return true;
            }
        });
        assertEquals(Manifest.permission.CAMERA, requestedPermission());
        // denied once: the system can still ask
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        scanner.onRequestPermissionsResult(CaptureFragment.REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertSame(QrCodeInterceptor.PermissionDeniedReason.USER_DENIED, reasons.get(0));
        // The interceptor's askPermission after a USER_DENIED denial asks the system again.
        assertEquals(Manifest.permission.CAMERA, requestedPermission());
        // denied for good: only the settings page can grant it
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        scanner.onRequestPermissionsResult(CaptureFragment.REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        assertSame(QrCodeInterceptor.PermissionDeniedReason.NEVER_SHOW, reasons.get(1));
        // After a NEVER_SHOW denial the next started activity is the settings page, even though
        // this interceptor's handler calls askPermission again.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void closingWhileAPictureIsDecodedEndsQuietly() throws Exception {
        grantCamera();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The decode runs off the main thread, so a crash there would reach the default handler;
        // it is collected here and restored in finally so that later tests keep the previous
        // handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            CaptureFragment scanner = show(null);
            scanner.onActivityResult(CaptureFragment.REQUEST_CODE_GALLERY_PICK, Activity.RESULT_OK, picture("https://example.com/q2"));
            scanner.getView().findViewById(id("iv_qr_title_back")).performClick();
            waitMain();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(new ArrayList<>(), crashes);
        // The back click wins over the pending decode: only the cancel with -1 arrives, and the
        // late success is neither delivered nor thrown.
        assertEquals(Arrays.asList("failed -1"), results);
    }

    @Test
    public void backCancelsTheScan() throws Exception {
        grantCamera();
        CaptureFragment scanner = show(null);
        // back while a frame with a code is decoded: the late result is dropped
        Camera camera = openCamera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(Scene.frame("https://example.com/q4", size.width, size.height));
        // the key goes down and up once
        Dialog dialog = scanner.getDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        waitMain();
        show(null).getView().findViewById(id("iv_qr_title_back")).performClick();
        // One cancel comes from the dialog's back key and one from the title back button of a
        // second scanner; the q4 frame's result never appears.
        assertEquals(Arrays.asList("failed -1", "failed -1"), results);
        // Index 1 is the first scanner's cancel event, after its page event.
        assertEquals("finish {result=0, code=-1, message=用户取消}", tracks.get(1));
    }

    @Test
    public void anInstalledRedirectDecidesInsteadOfTheBody() {
        CaptureFragment patched = new CaptureFragment();
        // changeQuickRedirect is static and shared by all instances, so the finally block must
        // clear it or other tests would run patched.
        CaptureFragment.changeQuickRedirect = new ChangeQuickRedirect() {
            public boolean isSupport(int methodNumber, Object receiver, Object[] args) {
                return methodNumber == 1797;
            }

            public Object accessDispatch(int methodNumber, Object receiver, Object[] args) {
                return patched;
            }
        };
        try {
            assertSame(patched, CaptureFragment.newInstance(config));
            // Only one method number is claimed, so newInstance returns the patched object while
            // dip2px still runs its own body: 3 dp at Robolectric's default density of 1 gives 3
            // px.
            assertEquals(3, new CaptureFragment().dip2px(activity, 3f));
        } finally {
            CaptureFragment.changeQuickRedirect = null;
        }
        // Once the hook is cleared, newInstance builds a new fragment again.
        assertFalse(CaptureFragment.newInstance(config) == patched);
    }

    @Test
    public void thePathOfAnImageComesFromItsDataColumn() throws Exception {
        // Gallery.add inserts an image and returns its content URI; the resolved path must name an
        // existing file, while an unknown authority gives null.
        assertTrue(new File(CaptureFragment.getPathFromUri(activity, Gallery.add(activity, null))).isFile());
        assertNull(CaptureFragment.getPathFromUri(activity, Uri.parse("content://nobody.test/1")));
    }

    private CaptureFragment show(QrCodeInterceptor interceptor) {
        CaptureFragment scanner = CaptureFragment.newInstance(config);
        scanner.setResultCallback(new IResultCallback<String>() {
            public void onSuccess(String text) { results.add("ok " + text); }
            public void onFailed(QrException e) { results.add("failed " + e.code); }
        });
        scanner.setTrackDataCallback((event, data) -> tracks.add(event + " " + data));
        scanner.setQrCodeInterceptor(interceptor);
        // Each tag is unique, so several scanners shown in one test do not replace one another.
        scanner.show(activity.getFragmentManager(), "qr" + System.nanoTime());
        activity.getFragmentManager().executePendingTransactions();
        // Idling the main looper runs the work posted while the dialog was created, such as the
        // permission request or the preview setup.
        shadowOf(Looper.getMainLooper()).idle();
        return scanner;
    }

    /** The permission the system was last asked for, or null. */
    private String requestedPermission() {
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Robolectric records a permission request as a started activity whose extra lists the
        // names. getNextStartedActivity also removes that entry, so each call sees only requests
        // made since the previous call.
        return request == null ? null : request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0];
    }

    private void grantCamera() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    private int id(String name) {
        // Looks up view ids by name at run time; an unknown name gives 0, for which findViewById
        // finds no view.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private Intent picture(String text) throws Exception {
        return new Intent().setData(Gallery.add(activity, text));
    }

    /** The surface is ready: the helper opens the camera on it. */
    private static Camera openCamera(CaptureFragment scanner) throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(Screen.find(scanner.getView(), SurfaceView.class)).getFakeSurfaceHolder();
        // Firing surfaceCreated on every registered callback stands in for a real surface, which
        // makes the capture helper open its camera; the camera is then read from private fields.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return (Camera) field(field(scanner, "mCaptureHelper"), "camera");
    }

    private static void waitMain() throws InterruptedException {
        // Always idles for the full second, every 10 ms, so that background decodes have time to
        // post their results to the main looper.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so the named field must be
        // declared there and not in a superclass.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
