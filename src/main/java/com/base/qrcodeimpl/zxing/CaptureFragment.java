/*
 * Shows a full-screen dialog that reads a QR or bar code, either live from the camera or from an
 * image the user picks, and reports exactly one outcome before closing. onCreateView inflates the
 * layout, reads the QrConfig from the arguments and wires the back and gallery buttons. onResume
 * then builds a CaptureHelper over a SurfaceView once camera permission is held, or asks for it,
 * giving the optional interceptor the first say. Camera results, gallery decodes, cancels and
 * errors all end in onSuccess(String) or onFailed, which dismiss the dialog and then notify the
 * result and tracking callbacks. Those callbacks are read only when an event fires, so one set
 * later misses the earlier events.
 */
package com.base.qrcodeimpl.zxing;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.qrcodeimpl.zxing.util.CodeUriUtils;
import com.base.qrcodeimpl.zxing.util.PermissionUtils;
import com.base.qrcodeimpl.zxing.util.ResourceUtil;
import com.base.qrcodeinterface.IResultCallback;
import com.base.qrcodeinterface.ITrackData;
import com.base.qrcodeinterface.QrCodeInterceptor;
import com.base.qrcodeinterface.QrConfig;
import com.base.qrcodeinterface.QrException;
import com.gsc.cobbler.patch.PatchProxy;
import com.gsc.cobbler.patch.PatchProxyResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 扫描二维码与条形码控件
 */
public class CaptureFragment extends DialogFragment
        implements OnCaptureCallback, IResultCallback, QrCodeInterceptor, QrCodeInterceptor.PermissionHandler,
        DialogInterface.OnKeyListener {
    /**
     * Request code for the image picker started by scanFromGallery; onActivityResult acts only on
     * results that carry it.
     */
    public static final int REQUEST_CODE_GALLERY_PICK = 1001;
    /**
     * Passed to PatchProxy by each method that calls it; whenever the returned result is marked
     * supported, that result or an early return replaces the method's own body.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Bundle key under which newInstance stores the QrConfig and onCreateView reads it back.
     */
    private static final String CONFIG = "qrConfig";
    /**
     * Camera permission request code; onRequestPermissionsResult continues setup or handles the
     * denial when it sees this value.
     */
    public static final int REQUEST_CODE_CAMERA = 1;
    /**
     * Storage permission request code; a grant under this code reopens the gallery picker.
     */
    public static final int REQUEST_CODE_STORAGE = 2;

    /**
     * Created only in initCaptureHelper and only while camera permission is held, so it stays null
     * until then and every lifecycle forward checks for null.
     */
    private CaptureHelper mCaptureHelper;
    /**
     * Built in code rather than taken from the layout, and created at most once, in
     * initCaptureHelper.
     */
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    /**
     * Title bar whose top margin setGalleryViewHidden changes with orientation.
     */
    private View layoutTitleBar;
    /**
     * Gallery entry shown in portrait; only one of the two entries is visible at a time.
     */
    private View galleryLayoutVert;
    private View galleryLayoutLand;
    /**
     * Set in onAttach; resource lookups and permission checks use it, so they only work once the
     * fragment is attached.
     */
    private Context mContext;
    private ViewGroup mRootView;
    private IResultCallback<String> callback;
    /**
     * Optional gate for permission prompts; while it is null, the camera is requested directly and
     * a denial ends the scan with code -3.
     */
    private QrCodeInterceptor qrCodeInterceptor;
    private ITrackData trackCallback;
    private QrConfig qrConfig;
    /**
     * Set when the app's settings page is opened, so the next onResume retries camera setup and
     * then clears it.
     */
    private boolean toSystemSettings = false;
    /**
     * Makes the first onResume, and only that one, run initCaptureHelper unconditionally.
     */
    private boolean isInit = false;
    /**
     * Set once the camera is denied. Before that, a false rationale check means it was never asked.
     */
    private boolean cameraDenied = false;

    /**
     * The framework recreates fragments through a public no-argument constructor, so the config
     * travels in the arguments set by newInstance.
     */
    public CaptureFragment() {
    }

    private boolean checkPermissionCamera() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1808, new Class[0], boolean.class);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        // Reads the current grant through PermissionUtils using mContext, so it is only meaningful
        // after onAttach.
        return PermissionUtils.checkPermission(mContext, Manifest.permission.CAMERA);
    }

    private boolean checkPermissionStorage() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1812, new Class[0], boolean.class);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        // Consulted only after a storage request returns, to decide whether to reopen the picker.
        return PermissionUtils.checkPermission(mContext, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /*** 根据Uri获取图片绝对路径*/
    public static String getPathFromUri(final Context context, final Uri uri) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, uri}, null, changeQuickRedirect, true, 1816, new Class[]{Context.class, Uri.class}, String.class);
        if (proxyResult.isSupported) {
            return (String) proxyResult.result;
        }
        // Queries the whole row for the Uri; a provider that returns no cursor gives a null path.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (null == cursor) {
            return null;
        }
        try {
            // Reads the DATA column of the first row; any throw, such as an empty cursor or a
            // missing column, closes the cursor and yields null instead of propagating.
            cursor.moveToFirst();
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            cursor.close();
            return data;
        } catch (Throwable e) {
            cursor.close();
            return null;
        }
    }

    /**
     * 沉浸式模式
     */
    private void initFullScreen() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1805, new Class[0], void.class).isSupported) {
            return;
        }
        // Without a dialog or its window there is nothing to resize, so the call returns without
        // changes.
        if (getDialog() == null || getDialog().getWindow() == null) {
            return;
        }
        Window win = getDialog().getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        // Width and height are set to fill the screen on the same params object, but they only
        // take effect when setAttributes runs at the end.
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The status bar color only applies while the window draws the system bar backgrounds, so
        // the flag must be added first.
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        win.setStatusBarColor(Color.TRANSPARENT);
        // The cutout mode field exists only from API 28; short edges lets the preview extend into
        // the display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // SYSTEM_UI_FLAG_LAYOUT_STABLE是保持布局的稳定
        win.getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
        win.setAttributes(lp);
    }

    /**
     * Stores the config as a Serializable argument so it survives recreation; onCreateView reads
     * it back before building the UI.
     */
    public static CaptureFragment newInstance(QrConfig config) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{config}, null, changeQuickRedirect, true, 1797, new Class[]{QrConfig.class}, CaptureFragment.class);
        if (proxyResult.isSupported) {
            return (CaptureFragment) proxyResult.result;
        }
        Bundle args = new Bundle();
        CaptureFragment fragment = new CaptureFragment();
        args.putSerializable(CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    private void requestPermissionCamera() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1810, new Class[0], void.class).isSupported) {
            return;
        }
        // Any throw while requesting is reported as code -4, which also closes the dialog through
        // onFailed.
        try {
            PermissionUtils.requestPermission(this, Manifest.permission.CAMERA, REQUEST_CODE_CAMERA);
        } catch (Throwable e) {
            onFailed(new QrException(-4, "未知错误"));
        }
    }

    private void requestPermissionCameraOnce() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1809, new Class[0], void.class).isSupported) {
            return;
        }
        // The interceptor may take over by answering true, for example to explain the need first
        // and later call askPermission; with no interceptor, or a false answer, the system request
        // is shown at once.
        if (!askPermissionBefore(this)) {
            requestPermissionCamera();
        }
    }

    private void requestPermissionStorage() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1813, new Class[0], void.class).isSupported) {
            return;
        }
        try {
            PermissionUtils.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_STORAGE);
        } catch (Throwable e) {
            onFailed(new QrException(-4, "读取外部存储权限错误"));
        }
    }

    private void requestPermissionStorageOnce() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1814, new Class[0], void.class).isSupported) {
            return;
        }
        // Same gate as the camera variant: the storage request goes out only when no interceptor
        // claims the step.
        if (!askPermissionBefore(this)) {
            requestPermissionStorage();
        }
    }

    /**
     * 设置相册的显隐
     */
    private void setGalleryViewHidden() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1803, new Class[0], void.class).isSupported) {
            return;
        }
        // Any orientation other than landscape counts as portrait. The visible entry follows
        // disabledGallery, the other is always hidden, and the title bar margin is 48dp in
        // portrait and 24dp in landscape; at density 3.0 that is 144px versus 72px.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) layoutTitleBar.getLayoutParams();
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            galleryLayoutVert.setVisibility(qrConfig.disabledGallery ? View.GONE : View.VISIBLE);
            galleryLayoutLand.setVisibility(View.GONE);
            layoutParams.topMargin = dip2px(getActivity(), 48f);
        } else {
            galleryLayoutLand.setVisibility(qrConfig.disabledGallery ? View.GONE : View.VISIBLE);
            galleryLayoutVert.setVisibility(View.GONE);
            layoutParams.topMargin = dip2px(getActivity(), 24f);
        }
        // The margin change reaches layout only when the params are set back on the view.
        layoutTitleBar.setLayoutParams(layoutParams);
    }

    /***
     * 如有需要的权限没有申请，再此提示权限说明
     */
    @Override
    public void askPermission() {
        // Called by whoever holds this fragment as a PermissionHandler, such as the interceptor,
        // when it wants the camera prompt to go ahead.
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1830, new Class[0], void.class).isSupported) {
            return;
        }
        // After a denial, a false rationale check means the user chose not to be asked again, so
        // the user is sent to the settings page. Otherwise the system request is shown.
        if (cameraDenied && !PermissionUtils.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            // 跳到手机的权限设置界面
            toPermissionSystemSetting();
        } else {
            // 申请授权
            requestPermissionCamera();
        }
    }

    @Override
    public boolean askPermissionBefore(PermissionHandler handler) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{handler}, this, changeQuickRedirect, false, 1828, new Class[]{PermissionHandler.class}, boolean.class);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        // With no interceptor the answer is false, so the caller asks for the permission itself.
        return qrCodeInterceptor != null ? qrCodeInterceptor.askPermissionBefore(handler) : false;
    }

    /*** 将dip或dp值转换为px值，保证尺寸大小不变*/
    public int dip2px(Context context, float dipValue) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{context, dipValue}, this, changeQuickRedirect, false, 1804, new Class[]{Context.class, float.class}, int.class);
        if (proxyResult.isSupported) {
            return (int) proxyResult.result;
        }
        // Multiplies by the display density and adds 0.5 so the truncating cast rounds to nearest:
        // 24dp at density 2.75 gives 66 + 0.5 = 66.5, which becomes 66px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public int getLayoutId() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1818, new Class[0], int.class);
        if (proxyResult.isSupported) {
            return (int) proxyResult.result;
        }
        // The layout is resolved by name through ResourceUtil with mContext, so it requires an
        // attached fragment.
        return ResourceUtil.getLayoutId(mContext, "qr_capture");
    }

    public int getViewfinderViewId() {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1819, new Class[0], int.class);
        if (proxyResult.isSupported) {
            return (int) proxyResult.result;
        }
        // A result of 0 makes initUI skip the viewfinder setup.
        return ResourceUtil.getId(mContext, "viewfinderView");
    }

    public void initCaptureHelper() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1807, new Class[0], void.class).isSupported) {
            return;
        }
        // Both creations are guarded by null checks, so repeated calls from onResume or a
        // permission grant never add a second surface or helper; without permission the request
        // goes through the interceptor gate instead.
        if (checkPermissionCamera()) {
            if (surfaceView == null) {
                surfaceView = new SurfaceView(mContext);
                surfaceView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Index 0 places the preview beneath the viewfinder and title bar already in the
                // inflated layout.
                mRootView.addView(surfaceView, 0);
            }
            if (mCaptureHelper == null) {
                // The helper runs onCreate before it gets this fragment as its result callback.
                mCaptureHelper = new CaptureHelper(this, surfaceView, viewfinderView, null);
                mCaptureHelper.onCreate();
                mCaptureHelper.setOnCaptureCallback(this);
            }
        } else {
            // 请求摄像头权限
            requestPermissionCameraOnce();
        }
    }

    public void initUI() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1806, new Class[0], void.class).isSupported) {
            return;
        }
        int viewfinderViewId = getViewfinderViewId();
        if (viewfinderViewId != 0) {
            viewfinderView = mRootView.findViewById(viewfinderViewId);
            // The corner color also paints the frame, and the tip text is drawn below the scanning
            // box.
            viewfinderView.setCornerColor(qrConfig.cornerColor);
            viewfinderView.setLabelTextLocation(ViewfinderView.TextLocation.BOTTOM);
            viewfinderView.setFrameColor(qrConfig.cornerColor);
            viewfinderView.setLabelText(qrConfig.tipsText);
            viewfinderView.setLaserColor(qrConfig.scanLineColor);
        }

        layoutTitleBar = mRootView.findViewById(ResourceUtil.getId(mContext, "layout_qr_titlebar"));
        mRootView.findViewById(ResourceUtil.getId(mContext, "iv_qr_title_back")).setOnClickListener(new View.OnClickListener() {

            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void onClick(View view) {
                if (PatchProxy.proxy(new Object[]{view}, this, changeQuickRedirect, false, 1835, new Class[]{View.class}, void.class).isSupported) {
                    return;
                }
                // The back button reports a user cancel, code -1, through quit and onFailed.
                quit();
            }
        });
        galleryLayoutVert = mRootView.findViewById(ResourceUtil.getId(mContext, "layout_qr_gallery_vert"));
        galleryLayoutVert.setOnClickListener(new View.OnClickListener() {

            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void onClick(View view) {
                if (PatchProxy.proxy(new Object[]{view}, this, changeQuickRedirect, false, 1836, new Class[]{View.class}, void.class).isSupported) {
                    return;
                }
                // Opens the picker directly, without a storage check, and then emits a "gallery"
                // tracking event with an empty map.
                scanFromGallery();
                if (trackCallback != null) {
                    Map<String, String> data = new HashMap<>();
                    trackCallback.scanTrackData("gallery", data);
                }
            }
        });
        galleryLayoutLand = mRootView.findViewById(ResourceUtil.getId(mContext, "layout_qr_gallery_land"));
        galleryLayoutLand.setOnClickListener(new View.OnClickListener() {

            public static ChangeQuickRedirect changeQuickRedirect;

            @Override
            public void onClick(View view) {
                if (PatchProxy.proxy(new Object[]{view}, this, changeQuickRedirect, false, 1837, new Class[]{View.class}, void.class).isSupported) {
                    return;
                }
                // Same behaviour as the portrait entry, so both orientations start the same pick.
                scanFromGallery();
                if (trackCallback != null) {
                    Map<String, String> data = new HashMap<>();
                    trackCallback.scanTrackData("gallery", data);
                }
            }
        });

        // Runs after both gallery views and the title bar are found, since it reads all three.
        setGalleryViewHidden();

        // A "page" event with an empty map is sent each time the view is built.
        if (trackCallback != null) {
            Map<String, String> data = new HashMap<>();
            trackCallback.scanTrackData("page", data);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (PatchProxy.proxy(new Object[]{savedInstanceState}, this, changeQuickRedirect, false, 1820, new Class[]{Bundle.class}, void.class).isSupported) {
            return;
        }
        // Only forwards to the base class.
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (PatchProxy.proxy(new Object[]{requestCode, resultCode, data}, this, changeQuickRedirect, false, 1815, new Class[]{int.class, int.class, Intent.class}, void.class).isSupported) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // 接收选择结果
        if (requestCode == REQUEST_CODE_GALLERY_PICK && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            final Uri selectedImageUri = data.getData();
            if (selectedImageUri != null) {
                // The fragment can be closed while the image is decoded, so the activity is taken
                // now.
                final Activity activity = getActivity();
                try {
                    // Decoding runs on a new thread so the UI thread stays free; the result is
                    // posted back with runOnUiThread before any callback is touched.
                    new Thread(new Runnable() {

                        public static ChangeQuickRedirect changeQuickRedirect;

                        @Override
                        public void run() {
                            if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1838, new Class[0], void.class).isSupported) {
                                return;
                            }
                            // 在子线程中解析所选图片中的二维码
                            CodeUriUtils.setApplication(activity.getApplication());
                            // A null result means no code was found in the image and is reported
                            // as -8.
                            final String imgQrCodeResult = CodeUriUtils.parseCode(selectedImageUri);
                            activity.runOnUiThread(new Runnable() {

                                public static ChangeQuickRedirect changeQuickRedirect;

                                @Override
                                public void run() {
                                    if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1839, new Class[0], void.class).isSupported) {
                                        return;
                                    }
                                    // a result that comes after the scanner closed is dropped
                                    if (!isAdded()) {
                                        return;
                                    }
                                    // onSuccess and onFailed both dismiss the dialog, so only the
                                    // first outcome ends the scan.
                                    if (imgQrCodeResult != null) {
                                        onSuccess(imgQrCodeResult);
                                    } else {
                                        onFailed(new QrException(-8, "二维码图片解析失败"));
                                    }
                                }
                            });
                        }
                    }).start();

                } catch (Exception e) {
                    // Only a throw while creating or starting the thread reaches here; it is
                    // reported as -7.
                    e.printStackTrace();
                    onFailed(new QrException(-7, "二维码图片解析异常"));
                }
            } else {
                // 失败：获取图片路径错误
                onFailed(new QrException(-6, "获取图片路径错误"));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        if (PatchProxy.proxy(new Object[]{context}, this, changeQuickRedirect, false, 1798, new Class[]{Context.class}, void.class).isSupported) {
            return;
        }
        super.onAttach(context);
        // Context used later for resources and permission checks.
        mContext = context;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (PatchProxy.proxy(new Object[]{newConfig}, this, changeQuickRedirect, false, 1802, new Class[]{Configuration.class}, void.class).isSupported) {
            return;
        }
        // Called only when the host activity handles configuration changes itself; the gallery
        // entries and title margin are then swapped for the new orientation.
        super.onConfigurationChanged(newConfig);
        setGalleryViewHidden();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (PatchProxy.proxy(new Object[]{savedInstanceState}, this, changeQuickRedirect, false, 1800, new Class[]{Bundle.class}, void.class).isSupported) {
            return;
        }
        super.onCreate(savedInstanceState);
        // Untitled full-screen style looked up by name.
        setStyle(DialogFragment.STYLE_NO_TITLE, ResourceUtil.getStyleId(getActivity(), "qr_style_DialogFullScreen"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{inflater, container, savedInstanceState}, this, changeQuickRedirect, false, 1801, new Class[]{LayoutInflater.class, ViewGroup.class, Bundle.class}, View.class);
        if (proxyResult.isSupported) {
            return (View) proxyResult.result;
        }
        // 全屏代码要放置到onCreateView的第一行
        initFullScreen();

        mRootView = (ViewGroup) inflater.inflate(getLayoutId(), container, false);
        // Read before initUI because the viewfinder colors, tip text and disabledGallery all come
        // from it.
        qrConfig = (QrConfig) getArguments().getSerializable(CONFIG);
        initUI();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Touches outside do not dismiss the dialog, and key events go to onKey so Back is
            // reported as a cancel instead of silently closing.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(this);
        }

        return mRootView;
    }

    @Override
    public void onDestroy() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1823, new Class[0], void.class).isSupported) {
            return;
        }
        super.onDestroy();
        // The helper is torn down only if camera permission is held and the helper was built.
        if (checkPermissionCamera()) {
            if (mCaptureHelper != null)
                mCaptureHelper.onDestroy();
        }
    }

    @Override
    public void onFailed(QrException e) {
        if (PatchProxy.proxy(new Object[]{e}, this, changeQuickRedirect, false, 1826, new Class[]{QrException.class}, void.class).isSupported) {
            return;
        }
        // Dismisses first, then notifies the callback, then sends a "finish" event with result
        // "0"; message and code are added only when the exception is non-null.
        pop();
        if (callback != null) {
            callback.onFailed(e);
        }
        if (trackCallback != null) {
            Map<String, String> data = new HashMap<>();
            data.put("result", "0");
            if (e != null) {
                data.put("message", e.getMessage());
                data.put("code", e.code + "");
            }
            trackCallback.scanTrackData("finish", data);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{dialog, keyCode, event}, this, changeQuickRedirect, false, 1833, new Class[]{DialogInterface.class, int.class, KeyEvent.class}, boolean.class);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        // Returning true for both key actions consumes Back, so the dialog's own cancel never runs
        // and every Back goes through quit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key's down and up both come here; the cancel is reported once, on the up.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                quit();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1822, new Class[0], void.class).isSupported) {
            return;
        }
        super.onPause();
        // The helper is paused only if permission is held and it exists.
        if (checkPermissionCamera()) {
            if (mCaptureHelper != null)
                mCaptureHelper.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (PatchProxy.proxy(new Object[]{requestCode, permissions, grantResults}, this, changeQuickRedirect, false, 1817, new Class[]{int.class, String[].class, int[].class}, void.class).isSupported) {
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When the camera is granted, setup continues. Otherwise the interceptor is offered the
        // denial, with USER_DENIED when the rationale check is true and NEVER_SHOW when it is
        // false. If the interceptor does not take it over, the scan ends with code -3.
        if (requestCode == REQUEST_CODE_CAMERA) {
            if (checkPermissionCamera()) {
                initCaptureHelper();
            } else {
                // Records the denial so a later askPermission can tell a "never ask again" state
                // apart from a first request.
                cameraDenied = true;
                if (PermissionUtils.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    if (!whenPermissionDenied(PermissionDeniedReason.USER_DENIED, this)) {
                        // 相机权限申请失败
                        onFailed(new QrException(-3, "相机权限获取失败"));
                    }
                } else {
                    if (!whenPermissionDenied(PermissionDeniedReason.NEVER_SHOW, this)) {
                        // 相机权限申请失败
                        onFailed(new QrException(-3, "相机权限获取失败"));
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_STORAGE && checkPermissionStorage()) {
            scanFromGallery();
        }
    }

    @Override
    public boolean onResultCallback(String result) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{result}, this, changeQuickRedirect, false, 1824, new Class[]{String.class}, boolean.class);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        // Reports the decoded text through onSuccess and answers true to the helper.
        onSuccess(result);

        return true;
    }

    @Override
    public void onResume() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1821, new Class[0], void.class).isSupported) {
            return;
        }
        super.onResume();
        // The first resume tries setup; without permission this sends out the camera request.
        if (!isInit) {
            initCaptureHelper();
            isInit = true;
        }
        // Back from the settings page: setup is retried, and if permission is still missing, the
        // request path runs again. With the grant, the helper is created here and resumed just
        // below.
        if (toSystemSettings) {
            initCaptureHelper();
            toSystemSettings = false;
        }
        // Each resume restarts the helper, but only while permission is held and after it has been
        // created.
        if (checkPermissionCamera()) {
            if (mCaptureHelper != null) {
                mCaptureHelper.onResume();
            }
        }
    }

    @Override
    public void onSuccess(Object data) {
        if (PatchProxy.proxy(new Object[]{data}, this, changeQuickRedirect, false, 1834, new Class[]{Object.class}, void.class).isSupported) {
            return;
        }
        // Forwards to the String overload; a non-String value fails at this cast.
        onSuccess((String) data);
    }

    public void pop() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1827, new Class[0], void.class).isSupported) {
            return;
        }
        try {
            // Dismissing while allowing state loss avoids the exception raised after the host
            // saved its state; any throw is swallowed so the callbacks that follow still run.
            dismissAllowingStateLoss();
        } catch (Throwable e) {
        }
    }

    @Override
    public void quit() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1832, new Class[0], void.class).isSupported) {
            return;
        }
        // Cancels are reported as failures with code -1, so the result callback sees them through
        // onFailed.
        onFailed(new QrException(-1, "用户取消"));
    }

    public void scanFromGallery() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1811, new Class[0], void.class).isSupported) {
            return;
        }
        // Asks for any openable image; the chosen Uri comes back to onActivityResult under
        // REQUEST_CODE_GALLERY_PICK.
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.addCategory(Intent.CATEGORY_OPENABLE);
        innerIntent.setType("image/*");
        startActivityForResult(innerIntent, REQUEST_CODE_GALLERY_PICK);
    }

    public void setQrCodeInterceptor(QrCodeInterceptor qrCodeInterceptor) {
        // Read by askPermissionBefore and whenPermissionDenied; null disables the gate.
        this.qrCodeInterceptor = qrCodeInterceptor;
    }

    public void setResultCallback(IResultCallback<String> callback) {
        // Receives the single success or failure of a scan.
        this.callback = callback;
    }

    public void setTrackDataCallback(ITrackData callback) {
        // Receives the "page", "gallery" and "finish" events with their string maps.
        this.trackCallback = callback;
    }

    @Override
    public void toPermissionSystemSetting() {
        if (PatchProxy.proxy(new Object[0], this, changeQuickRedirect, false, 1831, new Class[0], void.class).isSupported) {
            return;
        }
        try {
            // Opens this app's details page in system settings; the flag is set only after
            // startActivity returns, so onResume retries setup only when the page really opened.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + mContext.getPackageName());
            intent.setData(uri);
            startActivity(intent);
            toSystemSettings = true;
        } catch (Throwable e) {
            // 失败：无法打开设置页面
            onFailed(new QrException(-4, "打开失败"));
            toSystemSettings = false;
        }
    }

    @Override
    public boolean whenPermissionDenied(PermissionDeniedReason reason, PermissionHandler handler) {
        PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{reason, handler}, this, changeQuickRedirect, false, 1829, new Class[]{PermissionDeniedReason.class, PermissionHandler.class}, boolean.class);
        if (proxyResult.isSupported) {
            return (Boolean) proxyResult.result;
        }
        // True means the interceptor handles the denial; false, including no interceptor, makes
        // the caller end the scan with -3.
        return qrCodeInterceptor != null ? qrCodeInterceptor.whenPermissionDenied(reason, handler) : false;
    }

    public void onSuccess(String result) {
        if (PatchProxy.proxy(new Object[]{result}, this, changeQuickRedirect, false, 1825, new Class[]{String.class}, void.class).isSupported) {
            return;
        }
        // Dismisses first, then passes the text to the callback and sends a "finish" event with
        // result "1" and the decoded text as "link".
        pop();
        if (callback != null) {
            callback.onSuccess(result);
        }
        if (trackCallback != null) {
            Map<String, String> data = new HashMap<>();
            data.put("result", "1");
            data.put("link", result);
            trackCallback.scanTrackData("finish", data);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        if (PatchProxy.proxy(new Object[]{activity}, this, changeQuickRedirect, false, 1799, new Class[]{Activity.class}, void.class).isSupported) {
            return;
        }
        super.onAttach(activity);
        // Older attach callback taking an Activity; it sets the same context field as the Context
        // variant.
        mContext = activity;
    }
}
