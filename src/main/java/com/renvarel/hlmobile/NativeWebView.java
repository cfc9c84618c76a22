/*
 * Shows a web page in an Android WebView laid over the app's activity and reports its lifecycle
 * back to native code. Init builds and configures the WebView on the UI thread and then signals
 * onInit on the game thread. OpenURL puts it in a full-screen container, with an optional close
 * button, and loads a page. Back steps through history, and Exit hides, clears and destroys the
 * WebView. The WebViewClient forwards page loads and errors to native code and decides which links
 * open in other apps. Each public method except IsWebViewAvailable posts its work with
 * runOnUiThread, so the static fields are only touched on the UI thread.
 */
package com.renvarel.hlmobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.net.URISyntaxException;
import java.util.regex.Pattern;

public class NativeWebView
{
	//C functions
	public static native void onInit();
	/**
	 * Every call to these from Java goes through AndroidUtils.runOnGameThread, never straight from
	 * the UI thread.
	 */
	public static native void onPageLoaded(String url);
	public static native void onError(String message);
	public static native void onClose();

	private static final String TAG = "NativeWebView";

	// which Android's Intent flags do we allow in shouldOverrideUrlLoading?
	private static final int ALLOWED_INTENT_FLAGS = 0x3c083810;

	private static ViewGroup mWebViewContainer;
	private static WebView mWebView;
	private static boolean useExitButton;
	private static Button closeButton;
	/**
	 * Both patterns are only read in shouldOverrideUrlLoading; while both are null, no URL is kept
	 * in the WebView.
	 */
	private static Pattern mAllowRegex;
	private static Pattern mDenyRegex;

	/**
	 * Probes by building a throwaway WebView on the caller's thread; any Exception from the
	 * constructor gives false.
	 */
	public static boolean IsWebViewAvailable()
	{
		final Activity main = AndroidUtils.appActivity;
		try
		{
			new WebView(main);
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}

    public static void Init(final boolean useExitButton)
    {
        final Activity main = AndroidUtils.appActivity;

        main.runOnUiThread(new Runnable(){
            public void run(){
                // Later calls are ignored once the WebView exists, so useExitButton keeps the value
                // from the first successful call. The check runs on the UI thread, after an Exit
                // posted before it.
                if( mWebView != null )
                {
                    return;
                }

                NativeWebView.useExitButton = useExitButton;

                mWebView = new WebView(main);

                mWebView.setFocusable(true);
                mWebView.setFocusableInTouchMode(true);

                mWebView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						// The failed page is replaced with a blank one, and native code gets a
						// message shaped like "Error <code>: <description> (<url>)".
						mWebView.loadUrl("about:blank");
						String errorMessage = "Error " + errorCode + ": " + description + " (" + failingUrl + ")";
						Log.e( TAG, errorMessage);
						AndroidUtils.runOnGameThread(new Runnable(){
							public void run(){
								NativeWebView.onError(errorMessage);
							}
						});
		            }

		            @Override
					public void onReceivedHttpError(WebView view, WebResourceRequest request, final WebResourceResponse errorResponse) {
						// Unlike onReceivedError, the page is not blanked; native code receives,
						// for example, "Http error:404".
						Log.e( TAG, "Http error" + Integer.toString(errorResponse.getStatusCode()));
						AndroidUtils.runOnGameThread(new Runnable(){
							public void run(){
								NativeWebView.onError("Http error:" + Integer.toString(errorResponse.getStatusCode()));
							}
						});
					}

		            @Override
					public void onPageFinished(WebView view, final String url) {
						AndroidUtils.runOnGameThread(new Runnable(){
							public void run(){
								NativeWebView.onPageLoaded(url);
							}
						});
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						// A URL matching the allow pattern skips the deny check. Otherwise a deny
						// match returns false, so the WebView loads that URL itself. Every other
						// URL falls through and is handed to another app.
						if( mAllowRegex == null || !mAllowRegex.matcher(url).find() )
						{
							if( mDenyRegex != null && mDenyRegex.matcher(url).find() )
							{
								return false;
							}
						}

						Intent intent = null;

						if (url.startsWith("intent://") || url.startsWith("android-app://"))
						{
							try
							{
								intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
								sanitizeQueryIntentActivitiesIntent(intent);
								view.getContext().startActivity(intent);
							}
							catch (URISyntaxException e)
							{
							}
							catch (ActivityNotFoundException e)
							{
								// intent is non-null here because parseUri succeeded before
								// startActivity threw.
								launchMarket(view.getContext(), intent);
							}
						}
						else
						{
							// Any other scheme, http included, is offered to the system as
							// ACTION_VIEW; if no app handles it, nothing happens.
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try
							{
								view.getContext().startActivity(intent);
							}
							catch (ActivityNotFoundException e)
							{
							}
						}
						// True even when nothing was launched, so the WebView never navigates to
						// these URLs itself.
						return true;
					}

					// Opens the store page for the intent's package, trying the market: scheme
					// first and then the https page. It returns quietly on a null intent or
					// package, or when both fail.
					private void launchMarket(Context ctx, Intent i) {
						if (i == null) {
							return;
						}
						String appPackageName = i.getPackage();
						if (appPackageName == null)
						{
							return;
						}
						try {
							ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							try{
								ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
							} catch (ActivityNotFoundException anfe2) {
							}
						}
					}
                });

                // JavaScript stays on, while zoom, geolocation, DOM storage and file access are
                // turned off.
                WebSettings webSettings = mWebView.getSettings();
                webSettings.setSupportZoom(false);
                webSettings.setBuiltInZoomControls(false);
				webSettings.setDisplayZoomControls(false);
				webSettings.setGeolocationEnabled(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setDomStorageEnabled(false);
				webSettings.setAllowFileAccess(false);

				// Current mode of the web browser (0->default, 1->light, 2->dark)
				int dark = 0;

				// On API 29+ the system night mode decides: NIGHT_YES sets dark to 2
				// (FORCE_DARK_ON), NIGHT_NO sets 1 (FORCE_DARK_OFF), and an undefined mode leaves
				// 0 and the setting untouched.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
				{
					// Get the mode from the system
					if( dark == 0 )
					{
						int nightModeFlags = main.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
						switch (nightModeFlags)
						{
							case Configuration.UI_MODE_NIGHT_YES:
								dark = 2;
								break;
							case Configuration.UI_MODE_NIGHT_NO:
								dark = 1;
								break;
							default:
								break;
						}
					}

					switch( dark )
					{
						// Light
						case 1:
								webSettings.setForceDark( WebSettings.FORCE_DARK_OFF );
								break;
						// Dark
						case 2:
								webSettings.setForceDark( WebSettings.FORCE_DARK_ON );
								break;
					}
				}

				// It stays hidden until OpenURL makes it visible; onInit fires only after all
				// setup above is done.
				mWebView.setVisibility(View.INVISIBLE);

                AndroidUtils.runOnGameThread(new Runnable(){
					public void run(){
						NativeWebView.onInit();
					}
				});
            }
        });
	}

	/**
	 * The BROWSABLE category limits the match to activities that declare it, and clearing the
	 * component and selector stops the URL from naming an explicit target.
	 */
	private static void sanitizeQueryIntentActivitiesIntent(Intent intent) {
		intent.setFlags(intent.getFlags() & ALLOWED_INTENT_FLAGS);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setComponent(null);
		intent.setSelector(null);
	}

    /**
     * Init must have finished before this Runnable runs, because mWebView is used without a null
     * check.
     */
    public static void OpenURL(final String url)
    {
		final Activity main = AndroidUtils.appActivity;

        main.runOnUiThread(new Runnable(){
            public void run(){
            	// Created once, filling the screen over the activity's content, and reused on
            	// later calls.
            	if( mWebViewContainer == null )
            	{
            		mWebViewContainer = new FrameLayout(main);
    	        	main.addContentView(mWebViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            	}
				// The WebView is detached first: it still has a parent when the page is reopened.
				if (mWebView.getParent() != null) {
					((ViewGroup) mWebView.getParent()).removeView(mWebView);
				}
				// A new button is built on every call; removeAllViews then drops the previous
				// button before the new one is added.
				if( useExitButton )
				{
					closeButton = new Button(main);
					closeButton.setText("X");
					closeButton.setTextSize(18);
					closeButton.setBackgroundColor(0xFFDD0000);
					closeButton.setTextColor(0xFFFFFFFF);
					closeButton.setPadding(0, 0, 0, 0);
					closeButton.setWidth(80);
					closeButton.setHeight(80);
					closeButton.setBackgroundResource(R.drawable.round_button);

					// Raw ints, so 80x80 pixels placed 40 pixels from the top-left corner.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(80, 80);
					params.topMargin = 40;
					params.leftMargin = 40;
					closeButton.setLayoutParams(params);

					// The click hides nothing itself; it only reports onClose to native code.
					closeButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AndroidUtils.runOnGameThread(new Runnable() {
								public void run() {
									NativeWebView.onClose();
								}
							});
						}
					});

					// addView throws IllegalStateException for a child that still has a parent, so
					// the button is detached first, as the WebView was above.
					if( closeButton.getParent() != null )
					{
						((ViewGroup) closeButton.getParent()).removeView(closeButton);
					}

					mWebViewContainer.removeAllViews();
				}
            	// The WebView is added before the button, so the FrameLayout draws the button on
            	// top of it.
            	mWebViewContainer.addView(mWebView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				if( useExitButton )
				{
					mWebViewContainer.addView(closeButton);
				}

                mWebView.loadUrl(url);
				mWebView.setVisibility(View.VISIBLE);
			}
        });
	}

	public static void Back()
	{
		AndroidUtils.appActivity.runOnUiThread(new Runnable(){
			public void run(){
				// With no WebView or no history, the call does nothing.
				if (mWebView != null && mWebView.canGoBack())
				{
					mWebView.goBack();
				}
			}
		});
	}

	public static void Exit()
	{
		AndroidUtils.appActivity.runOnUiThread(new Runnable(){
			public void run(){
				if( mWebView != null )
				{
					// The container stays attached and empty for reuse, while the WebView is
					// destroyed and nulled so a later Init builds a fresh one.
					mWebView.setVisibility(View.INVISIBLE);
					mWebView.loadUrl("");

					if( mWebViewContainer != null )
					{
						mWebViewContainer.removeAllViews();
					}
					mWebView.destroy();
					mWebView = null;
				}
			}
		});
	}
}
