/*
 * Displays an HTML archive in a WebView. The page is chosen from three sources: a path from an
 * intent extra under the bundled asset folder, a restored WebView state, or a default URL
 * resource. ArchiveWebViewClient decides for each navigation whether the WebView loads the link
 * itself or hands it to another app through an intent. It records the last handled URL so that an
 * about:blank navigation can be replayed. ArchiveChromeClient answers geolocation prompts, parking
 * the callback and origin in activity fields until onRequestPermissionsResult settles them. Page
 * start and finish set the shared pageLoading flag, which onCreateOptionsMenu reads if the menu is
 * built after loading has begun.
 */
package com.brirolia.meliavideoshot;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Archive */
public class Html101821 extends AndromoActivity {
	/**
	 * Both permissions are requested together, and onRequestPermissionsResult allows geolocation
	 * only when every returned result is granted.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Shared by all instances; isParentReachable passes it this activity and the string
	 * "material".
	 */
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

	/**
	 * Used when requesting location permissions and again in onRequestPermissionsResult to route
	 * the answer to the pending geolocation callback.
	 */
	private final static int requestCodeLocationPermission = 1;

	WebView webView;
	MenuItem refreshMenuItem;

	/**
	 * -1 means not yet resolved; onCreate asks ResourceNames only while it is still -1.
	 */
	int parentIndex = -1;

	private int tabIndex = -1;
	private boolean useCustomIntents = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created mid-load can still
	 * start the refresh indicator.
	 */
	private boolean pageLoading = false;
	/**
	 * When false, onCreate leaves WebView geolocation off and every geolocation prompt is answered
	 * with a denial.
	 */
	private boolean geolocationEnabled = true;
	/**
	 * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate.
	 */
	private boolean zoomEnabled = true;

	/**
	 * Held between the geolocation prompt and the permission result; onRequestPermissionsResult
	 * invokes it and then clears both fields.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String methodName) {
		// The method is looked up by name as a public no-argument WebView method; any lookup or
		// invocation failure is swallowed, so the call is simply skipped.
		if (webView == null) return;
		try {
			Method method = WebView.class.getMethod(methodName);
			method.invoke(webView);
		} catch (NoSuchMethodException ignored) {
		} catch (IllegalAccessException ignored) {
		} catch (InvocationTargetException ignored) {
		}
	}

	protected final void startRefreshIndicator() {
		// Does nothing until onCreateOptionsMenu has supplied refreshMenuItem.
		if (refreshMenuItem != null)
			MenuItemCompat.b(refreshMenuItem);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html101821_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "HTML Archive";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Html101821.reachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (this.parentIndex == -1)
			this.parentIndex = ResourceNames.getParentIndex(this);

		setToolbarTitle(R.string.Html101821_activity_title);

        // The sync manager is created here because onPause, onResume and onPageFinished call
        // CookieSyncManager.getInstance on it.
        CookieSyncManager.createInstance(Html101821.this);

		this.webView = (WebView)findViewById(R.id.webView1);
		this.webView.setWebChromeClient(new ArchiveChromeClient());
		if (geolocationEnabled) {
			this.webView.getSettings().setGeolocationEnabled(true);
		}
        this.webView.setWebViewClient(new ArchiveWebViewClient());
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		this.webView.getSettings().setLightTouchEnabled(true);
		this.webView.getSettings().setDatabaseEnabled(true);
		// Web database files go under the app's private data directory, built from the package
		// name.
		this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		this.webView.getSettings().setDomStorageEnabled(true);

		// Mixed content mode and third-party cookie acceptance are only set from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Zoom gestures follow zoomEnabled while the on-screen zoom buttons stay hidden.
		this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		this.webView.getSettings().setDisplayZoomControls(false);

		this.webView.getSettings().setSupportZoom(zoomEnabled);
		this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		this.webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Downloads open through an ACTION_VIEW intent typed with the server's MIME type; if no
		// activity handles it, the URL goes to IntentHelper.launchUrl instead.
		this.webView.setDownloadListener(new DownloadListener() {
			public final void onDownloadStart(String url, String agent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					Html101821.this.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					IntentHelper.launchUrl(webView.getContext(), url);
				}
			}
        });

		String htmlUrl = "";
		Intent intent = getIntent();
		if (intent != null) {
			htmlUrl = intent.getStringExtra("com.brirolia.meliavideoshot.NAVIGATION_PAGE");
		}
		if (htmlUrl == null || htmlUrl.equals("")) {
			if (savedInstanceState != null)
				this.webView.restoreState(savedInstanceState);
			else
				this.webView.loadUrl(getString(R.string.Html101821_webview_content));
		} else {
			htmlUrl = "file:///android_asset/Html101821" + htmlUrl;
			this.webView.loadUrl(htmlUrl);
		}

		// onDelayedAdLoad repeats this same call into the same layout.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
		this.refreshMenuItem = menu.findItem(R.id.refresh);
		// The menu can be created after onPageStarted has fired, so the indicator is started here
		// in that case.
		if (pageLoading)
			startRefreshIndicator();
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.DEFAULT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through WebView history and only reaches the default handling when
		// there is none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.refresh)
			return super.onOptionsItemSelected(item);
		if (this.webView != null)
			this.webView.reload();
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Paired with startSync in onResume.
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case requestCodeLocationPermission:
				// A result with no pending callback is passed to the superclass unchanged.
				if (pendingGeoCallback != null && pendingGeoOrigin != null) {
					boolean allow = false;
					// An empty result array leaves allow false; otherwise a single non-granted
					// entry denies. The last argument false asks WebView not to retain the
					// decision.
					if (grantResults.length > 0) {
						allow = true;
						for (int grantResult : grantResults) {
							if (grantResult != PackageManager.PERMISSION_GRANTED) {
								allow = false;
								break;
							}
						}
					}
					pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);
					pendingGeoCallback = null;
					pendingGeoOrigin = null;
				} else {
					super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the page history via restoreState when no navigation extra is
		// given.
		this.webView.saveState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
        super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	/** Web Client */
	private final class ArchiveWebViewClient extends WebViewClient {
		/**
		 * Last URL this client handled or launched, starting empty; the about:blank branch of
		 * handleUrlLoading replays it.
		 */
		String lastUrl = "";

		/**
		 * Records the URI and starts the intent IntentHelper builds for the scheme; any failure
		 * shows a toast and returns false.
		 */
		private boolean tryLaunchUri(Uri uri, String scheme) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = IntentHelper.createIntent(uri, scheme);
				Html101821.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				Toast.makeText(Html101821.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

		/**
		 * An error resource id of 0 suppresses the toast when no activity can take the intent.
		 */
		private boolean startIntentForAction(String action, Uri uri, int errorStringResourceId) {
			this.lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				Html101821.this.startActivity(intent);
				return true;
			} catch (Exception ex) {
				if (errorStringResourceId != 0)
					Toast.makeText(Html101821.this.getApplicationContext(), errorStringResourceId, Toast.LENGTH_SHORT).show();
			}
			return false;
		}

        /**
         * Returns true when the navigation was handled here and the WebView must not load it,
         * false to let the WebView load it. The checks run in order, so URLs that
         * UrlUtils.isHttpUrl accepts are sent to IntentHelper.launchUrl before any scheme check.
         */
        private boolean handleUrlLoading(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String url = uri.toString();
            boolean isHttp = UrlUtils.isHttpUrl(uri);

            if (isHttp) {
				if (!IntentHelper.launchUrl(Html101821.this, uri)) {
					Toast.makeText(Html101821.this.getApplicationContext(), Html101821.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
	            lastUrl = uri.toString();
                return true;
            }
			// The phone number is extracted and rebuilt into a URI for the dialer.
			if ("tel".equals(scheme)) {
				startIntentForAction(Intent.ACTION_DIAL, IntentUris.buildUri(UrlUtils.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
				return true;
			}
            // SMS links take this path only when custom intents are off; otherwise they fall
            // through to the custom-intent branch.
            if (!Html101821.this.useCustomIntents && ("sms".equals(scheme) || "smsto".equals(scheme))) {
	            tryLaunchUri(IntentUris.buildUri(uri, 5432), scheme);
		        return true;
	        }
            if ("mailto".equals(scheme)) {
	            startIntentForAction(Intent.ACTION_VIEW, IntentUris.buildUri(uri, 5418), R.string.no_email_clients_configured);
		        return true;
	        }
            if ("geo".equals(scheme)) {
	            startIntentForAction(Intent.ACTION_VIEW, IntentUris.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
		        return true;
	        }
            if ("market".equals(scheme)) {
                startIntentForAction(Intent.ACTION_VIEW, IntentUris.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
			if ("vnd.youtube".equals(scheme)) {
				startIntentForAction(Intent.ACTION_VIEW, IntentUris.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
            // With custom intents on, URIs the WebView can load go back to it. Others are
            // converted with IntentUris.toIntentUri and launched. The catch chooses the toast text
            // by how far conversion got, e.g. if toIntentUri throws, intentUri is still null and
            // the original URI is shown.
            if (Html101821.this.useCustomIntents) {
				String intentUrl = null;
				Uri intentUri = null;
	            try {
					if (UrlUtils.isLoadableInWebView(uri)) {
						this.lastUrl = url;
						return false;
					}
					intentUri = IntentUris.toIntentUri(uri);
					intentUrl = intentUri.toString();
					try {
		                IntentHelper.launchUrl(view.getContext(), intentUrl);
					} catch (ActivityNotFoundException ex) {
						Toast.makeText(Html101821.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
			        this.lastUrl = intentUrl;
		            return true;
	            } catch (Exception ex) {
					if (UrlUtils.isLoadableInWebView(uri)) {
						Toast.makeText(Html101821.this.getApplicationContext(), Html101821.this.getString(R.string.failed_to_open_url, UrlUtils.toDisplayText(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if (intentUri != null) {
						Toast.makeText(Html101821.this.getApplicationContext(), Html101821.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(intentUri)), Toast.LENGTH_SHORT).show();
						this.lastUrl = intentUrl;
						return true;
					} else {
						Toast.makeText(Html101821.this.getApplicationContext(), Html101821.this.getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
		            this.lastUrl = url;
		            return true;
				}
			}
	        // This asset URL is left for the WebView to load without updating lastUrl.
	        if ("file:///android_asset/webkit/".equals(url))
		        return false;
			// about:blank replays lastUrl. If its scheme is in the list below, it goes back
			// through handleUrlLoading; otherwise the WebView loads it. An empty lastUrl has no
			// scheme and therefore takes the loadUrl path.
			if ("about:blank".equalsIgnoreCase(url)) {
				uri = Uri.parse(this.lastUrl);
                String lastUrlScheme = uri != null ? uri.getScheme() : null;
				boolean externalScheme = false;
				if (lastUrlScheme != null) {
					externalScheme = lastUrlScheme.equals("andromo") || lastUrlScheme.equals("tel")
							|| lastUrlScheme.equals("mailto")
							|| lastUrlScheme.equals("geo")
							|| lastUrlScheme.equals("market")
							|| lastUrlScheme.equals("vnd.youtube")
							|| lastUrlScheme.equals("sms")
							|| lastUrlScheme.equals("smsto");
                }
                if (externalScheme) {
					handleUrlLoading(view, uri);
					return true;
				} else {
					view.loadUrl(this.lastUrl);
					return true;
				}
			}
			// Any other URL is recorded and loaded by the WebView itself.
			this.lastUrl = url;
	        return false;
        }

		public final void onLoadResource(WebView view, String url) {
		}

		public final void onPageFinished(WebView view, String url) {
			Html101821.this.pageLoading = false;
			if (Html101821.this.refreshMenuItem != null)
				MenuItemCompat.a(Html101821.this.refreshMenuItem);

			// Cookies from the finished page are flushed to storage.
			CookieSyncManager.getInstance().sync();
		}

		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			Html101821.this.pageLoading = true;
			Html101821.this.startRefreshIndicator();
		}

		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, final String requestUrl) {
			return super.shouldInterceptRequest(view, requestUrl);
		}

		/**
		 * Runs on API levels that deliver a WebResourceRequest; older devices call the String
		 * overload below, and both share handleUrlLoading.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public final boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest req) {
			return handleUrlLoading(view, req.getUrl());
		}

		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// A null or empty URL is recorded and the method returns true, so the WebView loads
			// nothing.
			if (url == null || url.equals(""))
				lastUrl = url;
			else
				return handleUrlLoading(view, Uri.parse(url));
	        return true;
		}
	}

	/** Chrome Client */
	private final class ArchiveChromeClient extends WebChromeClient {
		/**
		 * Grants double the estimated size, e.g. an estimate of 5 MB yields a 10 MB quota.
		 */
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		/**
		 * If both permissions are already granted, the origin is allowed at once. Otherwise the
		 * callback is parked, and either a rationale dialog or a direct permission request
		 * follows, with the answer arriving in onRequestPermissionsResult.
		 */
		public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (geolocationEnabled) {
				if (ContextCompat.checkSelfPermission(Html101821.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						&& ContextCompat.checkSelfPermission(Html101821.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
					callback.invoke(origin, true, false);
				} else {
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html101821.this, Manifest.permission.ACCESS_FINE_LOCATION)
							|| ActivityCompat.shouldShowRequestPermissionRationale(Html101821.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
						String message = getString(R.string.location_permission_request);
						// OK starts the permission request; Cancel denies at once through the
						// parked callback without requesting.
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html101821.this, locationPermissions, requestCodeLocationPermission);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						// Dismissing the dialog without a button also denies the origin.
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						AlertDialog.Builder builder = new AlertDialog.Builder(Html101821.this);
						builder.setMessage(message);
						builder.setPositiveButton(android.R.string.ok, buttonListener);
						builder.setNegativeButton(android.R.string.cancel, buttonListener);
						builder.setOnCancelListener(cancelListener);
						builder.create().show();
					} else {
						ActivityCompat.requestPermissions(Html101821.this, locationPermissions, requestCodeLocationPermission);
					}
				}
			} else {
				// With geolocation disabled, every origin is denied without asking for
				// permissions.
				callback.invoke(origin, false, false);
			}
        }
	}
}
