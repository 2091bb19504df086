/*
 * Hosts a WebView screen that loads a bundled asset page named by an intent extra, a restored
 * saved state, or a start URL from resources. ChromePermissionClient answers page location prompts
 * and, when a runtime permission request is needed, parks the WebView callback in geoCallback and
 * geoOrigin until onRequestPermissionsResult answers it. LinkWebViewClient sends special URL
 * schemes to other apps, tracks currentUrl and lastUrl, and shows a retry dialog when the page
 * being loaded fails. It also drives the refresh menu animation through pageLoading and
 * refreshItem. The lifecycle methods pause and resume the WebView and cookie sync, and keep the
 * resumed flag that decides whether the error dialog may appear.
 */
package com.mivorio.dev476632.app481809;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html27688 extends MivorioActivity {
	
	WebView webView;

	/**
	 * Shared across all instances; isParentReachable asks it about the "material" target.
	 */
	private static MivorioActivity.NavigationHelper reachabilityChecker = new MivorioActivity.NavigationHelper();
	/**
	 * Both permissions are requested together under request code 1, which
	 * onRequestPermissionsResult matches.
	 */
	private static String[] locationPermissions = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
	/**
	 * geoCallback and geoOrigin hold one pending location prompt between the permission request
	 * and its result, and are cleared once it is answered.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * -1 means not yet resolved; onCreate fills it from ColorUtils only in that case.
	 */
	int themeStyle = -1;
	
	private int savedIndex = -1;
	/**
	 * True between onResume and onPause; showErrorDialog shows nothing while it is false.
	 */
	private boolean resumed;
	/**
	 * Last non-blank URL whose load started; used by refresh and retry, and to ignore errors that
	 * belong to other URLs.
	 */
	private String currentUrl;
	/**
	 * When false, sms and smsto go to the chooser and unknown schemes are loaded by the WebView.
	 * When true, sms links and every other scheme left unmatched go through the custom-scheme
	 * branch.
	 */
	private boolean customSchemesEnabled = false;
	
	/**
	 * Looks up a public no-argument WebView method by name through reflection and calls it. A
	 * missing method or an exception thrown inside it is swallowed, so the call quietly does
	 * nothing. It is skipped when webView was nulled after the renderer died.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
		{
			try {
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
			catch(NoSuchMethodException e) {
				// Nothing
			}
			catch(IllegalAccessException e) {
				// Nothing
			}
			catch(InvocationTargetException e) {
				// Nothing
			}
		}
	}
	
	/**
	 * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restart the
	 * animation if the menu is built mid-load.
	 */
	private boolean pageLoading = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	
	/**
	 * Does nothing before the menu is inflated, because refreshItem is still null. Otherwise it
	 * shows a progress layout on the item until onPageFinished removes it.
	 */
	protected final void startRefreshAnimation() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}

	final class ChromePermissionClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
				long estimatedSize,
				long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater){
			// Grants twice the page's estimate, ignoring the current and total usage; a 5 MB
			// estimate gets a 10 MB quota.
			long newQuota = estimatedSize * 2;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation off, every origin is denied, and retain is false, so the denial is
			// not remembered.
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
			} else {
				// Both permissions must be granted. The origin is then allowed with retain false,
				// so the WebView asks again on later prompts.
				if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html27688.this, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) &&
					(android.support.v4.content.ContextCompat.checkSelfPermission(Html27688.this, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED)) {
					callback.invoke(origin, true, false);
				} else {
					// Stored before either async path so the dialog buttons and
					// onRequestPermissionsResult can answer this same prompt.
					geoCallback = callback;
					geoOrigin = origin;
					// A rationale dialog is shown when the system reports one is due, for example
					// after an earlier denial; otherwise the request goes out directly.
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html27688.this, ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Html27688.this, ACCESS_COARSE_LOCATION)) {
						String title = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Html27688.this,
												locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Declining answers the page with a denial so its location
										// request gets a reply.
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing with Back or by touching outside also denies, so the
								// prompt is still answered.
								geoCallback.invoke(geoOrigin, false, false);
							}
						};
						android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(Html27688.this);
						alertDialog.setMessage(title)
								.setPositiveButton(android.R.string.ok, listener)
								.setNegativeButton(android.R.string.cancel, listener)
								.setOnCancelListener(cancelListener)
								.create().show();
					}
					else {
						ActivityCompat.requestPermissions(Html27688.this, locationPermissions, 1);
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
		// Other request codes, or a result with no pending prompt, are passed to the superclass.
		if (requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			// An empty result array counts as denied. Any non-granted entry also denies, e.g.
			// [GRANTED, DENIED] gives false.
			boolean allPermissionsGranted = grantResults.length > 0;
			for(int r : grantResults) allPermissionsGranted &= r == PERMISSION_GRANTED;
			geoCallback.invoke(geoOrigin, allPermissionsGranted, false);
			// Cleared so a later code-1 result does not reach an already answered callback.
			geoCallback = null;
			geoOrigin = null;
		}
	}

	final class LinkWebViewClient extends WebViewClient {
		/**
		 * Records lastUrl before launching so a following about:blank navigation can replay this
		 * URI. Any exception shows the given message unless errorResource is 0. Callers ignore the
		 * returned value.
		 */
		private boolean startIntentForUri(String action, Uri uri, int errorResource) {
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				if (errorResource != 0)
					Toast.makeText(getApplicationContext(), errorResource, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		String lastUrl = "";
		
		/**
		 * Builds the intent with IntentUtils.createSmsIntent, passing the scheme as the second
		 * argument. Any failure shows the generic no-app message.
		 */
		private boolean openWithChooser(Uri uri, String attempt) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createSmsIntent(uri, attempt);
				startActivity(intent);
				return true;
			}
			catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		
		private void showErrorDialog(final WebView view, String failingUrl)
		{
			// Errors for URLs other than the page being loaded, such as a failed subresource, are
			// ignored.
			if(currentUrl == null || !currentUrl.equals(failingUrl))
				return;
			
			// The blank page replaces the error content even when the dialog is then skipped.
			view.loadUrl("about:blank");
			// The dialog is only shown while the activity is in the foreground and not finishing.
			if (!resumed || isFinishing()) 
				return;

			android.support.v7.app.AlertDialog.Builder builder;

			builder = new android.support.v7.app.AlertDialog.Builder(Html27688.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Retry reloads currentUrl, which still holds the failed page because
					// onPageStarted skips about:blank.
					if (currentUrl != null)
						view.loadUrl(currentUrl);
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			android.support.v7.app.AlertDialog alert = builder.create();
			alert.show();
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			showErrorDialog(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error) {
			// The request-based overload can report subresource failures too; showErrorDialog's
			// URL check filters them out.
			String url = request.getUrl().toString();
			showErrorDialog(view, url);
		}

		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// After the renderer is gone this WebView cannot be used, so it is destroyed and
			// nulled. Other methods check webView for null. Returning true tells the framework the
			// app handled the loss.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true; // destroy webview and avoid crash
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			Uri uri = request.getUrl();
		    
			// Both overloads funnel into handleUrlScheme. Returning true means the app handled the
			// URL and the WebView does not load it.
			return handleUrlScheme(view, uri);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is treated as handled, so nothing loads.
			if (url == null || (url != null && url.equals(""))) {
				lastUrl = url;
				return true;
			}

			Uri uri = Uri.parse(url);
		    
			return handleUrlScheme(view, uri);
		}

		/**
		 * Checks run in order: app links, tel, sms (only when custom schemes are off), mailto,
		 * geo, market and vnd.youtube. When custom schemes are on, their branch takes every
		 * remaining URI, so the asset and about:blank checks below run only when they are off.
		 * Each scheme branch returns true even if no app could open the URI.
		 */
		private boolean handleUrlScheme(WebView view, Uri uri) {
			String scheme = uri.getScheme();
			String url = uri.toString();
			
			// A failed app link still counts as handled; the user only sees a message naming the
			// link.
			if(UriUtils.isAppLink(uri)) {
				if(!IntentUtils.openAppLink(Html27688.this, uri))
					Toast.makeText(getApplicationContext(), 
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = uri.toString();
				return true; // Handled
			}
			else if ("tel".equals(scheme)) {
				// ACTION_DIAL opens the dialer with the number filled in and places no call.
				startIntentForUri(Intent.ACTION_DIAL,
					IntentFactory.prepareUri(UriUtils.getPhoneUri(uri), 5432),
					R.string.dialer_not_available);
				return true;
			}
			else if (!customSchemesEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openWithChooser(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			}
			else if ("mailto".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5418),
					R.string.no_email_clients_configured);
				return true;
			}
			else if ("geo".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5418),
					R.string.no_app_found_to_open_map_location);
				return true;
			}
			else if ("market".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5432),
					R.string.no_app_found_to_open_market_link);
				return true;
			}
			else if ("vnd.youtube".equals(scheme)) {
				startIntentForUri(Intent.ACTION_VIEW,
					IntentFactory.prepareUri(uri, 5383),
					R.string.no_app_found_to_open_url);
				return true;
			}
			else if (customSchemesEnabled) {
				// Internal URIs return false so the WebView loads them. Others are converted to an
				// external URI and opened, and a missing app still counts as handled. If an
				// exception is thrown after the external URI was built, that URI is reported and
				// the link is treated as handled; otherwise the original URI is reported.
				Uri intentUri = null;
				String intentUrl = null;
				try {
					if(UriUtils.shouldOpenInternally(uri)) {
						lastUrl = url;
						return false;
					}

					intentUri = IntentFactory.toExternalUri(uri);
					intentUrl = intentUri.toString();
					try {
						IntentUtils.openUrl(view.getContext(), intentUrl);
					}
					catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = intentUrl;
					return true;
				}
				catch (Exception e) {
					if(UriUtils.shouldOpenInternally(uri)) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
					}
					else if (intentUri != null) {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)), Toast.LENGTH_SHORT).show();
						lastUrl = intentUrl;
						return true;
					}
					else {
						Toast.makeText(getApplicationContext(), 
								getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				// Reached after an exception whose catch did not return; the link is still treated
				// as handled.
				lastUrl = url;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			else if ("about:blank".equalsIgnoreCase(url)) {
				// A blank-page navigation replays lastUrl. If lastUrl is "tel:123", the dial
				// intent fires again and the blank page is never loaded. If it is an http page,
				// the WebView reloads that page.
				Uri previousUri = Uri.parse(lastUrl);
				
				boolean load = previousUri != null;
				if (load) {
					String previousScheme = previousUri.getScheme();
					load = "mivorio".equals(previousScheme) ||
							"tel".equals(previousScheme) ||
							"mailto".equals(previousScheme) ||
							"geo".equals(previousScheme) ||
							"market".equals(previousScheme) ||
							"vnd.youtube".equals(previousScheme) ||
							"sms".equals(previousScheme) ||
							"smsto".equals(previousScheme) ||
							false;
				}
				
				if (load) {
					handleUrlScheme(view, previousUri); // Fires off another intent
				}
				else {
					view.loadUrl(lastUrl);
				}
				return true;
			}
			
			// Ordinary URLs are remembered and left to the WebView to load.
			lastUrl = url;
			return false;
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// about:blank is skipped so the error-page replacement does not overwrite the URL used
	    	// by refresh and retry.
	    	if (!url.equals("about:blank"))
	    		currentUrl = url;
	    	pageLoading = true;
			startRefreshAnimation();
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	pageLoading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(Html27688.this.refreshItem, null);
			// Writes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
	    	
			// Clearing history here means canGoBack is false, so Back leaves the screen instead of
			// stepping behind the blank page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Get activity theme
		if (themeStyle == -1) {
			themeStyle = ColorUtils.getThemeStyle(this);
		}

		setToolbarTitle(R.string.Html27688_activity_title);
        
		// Must run before the getInstance calls in onPageFinished, onPause and onResume.
		CookieSyncManager.createInstance(this);

		webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromePermissionClient());
        // The prompt handler checks the same flag, so the page is denied even if this setting were
        // on.
        if (geolocationEnabled)
        	webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new LinkWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);

		webView.getSettings().setDatabaseEnabled(true);
		// Built from the package name, e.g. package a.b gives /data/data/a.b/databases/.
		String databasePath = String.format("/data/data/%s/databases/", getPackageName());
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookies are only set on Lollipop and later.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		
		// One flag drives all zoom settings; the on-screen zoom buttons are always hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// Downloads go to an app registered for the URL and MIME type. If there is none, the URL
		// is passed to IntentUtils.openUrl.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String agent,
					String contentDisposition, String mimetype,
					long contentLength) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					IntentUtils.openUrl(webView.getContext(), url);
				}
			}
		});
		
		String navigationPage = "";
		Intent intent = getIntent();
		if (intent != null) {
			navigationPage = intent.getStringExtra("com.mivorio.dev476632.app481809.NAVIGATION_PAGE");
			if (navigationPage != null && !navigationPage.equals("")) {
				String pagePath = "file:///android_asset/Html27688" + navigationPage;
				webView.loadUrl(pagePath);
				return;
			}
		}
		
		// Restoring state keeps the WebView's history after recreation; otherwise the start URL
		// comes from a string resource.
		if (savedInstanceState != null) {
	        webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html27688_webview_content));
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	MenuItem refreshItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		
		// Kept so the page callbacks can swap its action view.
		refreshItem = menu.findItem(R.id.refresh);

		// The menu may be built after a load already started.
		if (pageLoading)
			startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
        switch (itemId) {
        // Refresh loads currentUrl rather than calling reload(), so after an error blanked the
        // page it retries the failed page. reload() is used only when no page has started.
        case R.id.refresh:
    		if (webView != null) {
    			if (currentUrl != null) {
    				webView.loadUrl(currentUrl);
    			}
    			else
    				webView.reload();
    		}
        	return true;
        default:
    		return super.onOptionsItemSelected(item);
        }
    }	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop() {
	    super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back walks the WebView history first. With no history, or a destroyed WebView, the
	    // normal key handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
	    	webView.goBack();
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreate can restore history and page; skipped after the WebView was destroyed.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Pauses the WebView and cookie sync, then marks the activity as not resumed so no error
		// dialog appears.
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();

		resumed = false;
	}
	
    @Override
    public void onResume() {
        super.onResume();
        
		// Undoes onPause in the same order and allows error dialogs again.
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		
		resumed = true;
    }

    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    }

	@Override
	public String[] getParentClassNamesArray() {
		// Names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		// Passes this activity and "material" to the shared static helper.
		return reachabilityChecker.isReachable(this, "material");
	}
	
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Html27688_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
    	return "HTML Archive";
    }

    @Override
    protected boolean isDetailActivity() { return false; }
    
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
}
