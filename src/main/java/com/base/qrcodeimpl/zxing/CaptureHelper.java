/*
 * Drives one camera for a scan screen. onCreate hooks the surface. The camera opens once a surface
 * exists, from surfaceCreated or from onResume when one is already there, and it closes on
 * onPause, on surface loss or on onDestroy. Preview frames arrive on the thread that opened the
 * camera, and onPreviewFrame lets at most one decode run at a time on a single worker. A decoded
 * text is posted back to the main thread, where it reaches onCaptureCallback only while the scan
 * is still live. A true return from that callback sets resultTaken, and every later frame is then
 * ignored.
 */
package com.base.qrcodeimpl.zxing;

import android.app.Fragment;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the camera preview on the surface and decodes its frames, one at a time off the main
 * thread, until a code is read; the text goes to the capture callback on the main thread.
 */
public class CaptureHelper implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CaptureHelper";

    private final Fragment fragment;
    private final SurfaceView surfaceView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private OnCaptureCallback onCaptureCallback;
    private Camera camera;
    private boolean hasSurface;
    /**
     * Written on the decoder thread and read on the camera's callback thread, hence volatile.
     */
    private volatile boolean decoding;
    private boolean resultTaken;

    public CaptureHelper(Fragment fragment, SurfaceView surfaceView, ViewfinderView viewfinderView, View ivTorch) {
        this.fragment = fragment;
        this.surfaceView = surfaceView;
    }

    public void setOnCaptureCallback(OnCaptureCallback onCaptureCallback) {
        this.onCaptureCallback = onCaptureCallback;
    }

    public void onCreate() {
        surfaceView.getHolder().addCallback(this);
    }

    public void onResume() {
        if (hasSurface) {
            openCamera(surfaceView.getHolder());
        }
    }

    public void onPause() {
        closeCamera();
    }

    public void onDestroy() {
        closeCamera();
        decoder.shutdownNow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        openCamera(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        // onResume and surfaceCreated can both reach here, and the null check keeps the camera
        // from being opened twice.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            if (fragment.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                camera.setDisplayOrientation(90);
            }
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera failed: " + e);
            // A failed open releases whatever was acquired, so the next onResume or surfaceCreated
            // starts over. No error reaches the callback.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared first, so no frame is delivered while the camera is being
            // stopped and released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames that arrive while a decode runs are dropped, not queued. At 30 fps with a 100 ms
        // decode, one frame in three is decoded.
        if (decoding || resultTaken) {
            return;
        }
        decoding = true;
        // The preview size is read here on the callback thread, while the camera is still open.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, size.width, size.height);
                // Cleared before the result is posted, so the next frame may start a decode while
                // delivery is pending. The resultTaken check on the main thread keeps a later text
                // from being delivered once one has been taken.
                decoding = false;
                if (text != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // a result that comes after the scan ended (camera closed, dialog going) is dropped
                            if (!resultTaken && CaptureHelper.this.camera != null && surfaceView.isShown() && onCaptureCallback != null) {
                                resultTaken = onCaptureCallback.onResultCallback(text);
                            }
                        }
                    });
                }
            }
        });
    }

    private static String decode(byte[] data, int width, int height) {
        try {
            // Treats the first width × height bytes as luminance, which matches the Y plane at the
            // start of the camera's default NV21 frame. A 1280 × 720 preview gives 921,600 such
            // bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }
}
