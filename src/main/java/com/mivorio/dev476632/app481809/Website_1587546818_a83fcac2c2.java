/*
 * Hosts one WebView in a toolbar activity and shows bundled or configured web content in it, with
 * a refresh menu item, back navigation through page history, and handling of downloads,
 * geolocation prompts and load errors. onCreate configures the WebView and installs two clients.
 * AppWebChromeClient answers geolocation prompts and storage quota overruns. AppWebViewClient
 * routes navigations, tracks the page being loaded and drives the refresh spinner. Both clients
 * share the outer fields currentUrl, pageLoading, refreshItem, resumed and the pending geolocation
 * origin and callback with the activity. A geolocation prompt parked by the chrome client is
 * completed later in onRequestPermissionsResult under request code 1.
 */
package com.mivorio.dev476632.app481809;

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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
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

public class Website_1587546818_a83fcac2c2 extends MivorioActivity {

    WebView webView;
    MenuItem refreshItem;
    int statusCode = -1;
    /**
     * Last URL whose load started, excluding about:blank. Refresh reloads it, and the
     * connection-error check and its Retry button compare against it and load it.
     */
    private String currentUrl;
    /**
     * Both location permissions are always requested together under request code 1.
     * onRequestPermissionsResult treats the request as granted only when every returned entry is
     * granted.
     */
    private static String[] locationPermissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * True between onResume and onPause. The connection-error dialog is built only while this is
     * true, so no dialog is shown for a paused activity.
     */
    private boolean resumed;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1587546818_a83fcac2c2_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Swaps the refresh item's icon for a progress layout, and onPageFinished swaps it back. Until
     * onCreateOptionsMenu has stored refreshItem this does nothing, which is why that method
     * checks pageLoading again.
     */
    protected final void startRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    private int pendingAction = -1;

    // Calls a WebView lifecycle method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod with no parameter types finds only a public no-argument method, so the
                // name must match exactly. A missing method, or one that throws, leaves the
                // WebView untouched.
                WebView.class.getMethod(methodName).invoke(webView);
            } catch (NoSuchMethodException ex) {
            } catch (IllegalAccessException ex) {
            } catch (InvocationTargetException ex) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Website_1587546818_a83fcac2c2_activity_title);
        // Must run before any CookieSyncManager.getInstance call in the lifecycle methods and in
        // onPageFinished, because getInstance fails when no instance has been created.
        CookieSyncManager.createInstance(this);
        webView = findViewById(R.id.webView1);

        webView.setWebChromeClient(new AppWebChromeClient());

        // Page geolocation is switched on only when the flag is set. The chrome client also denies
        // every prompt while it is clear, so the two checks stay consistent.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new AppWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Places the WebView database under the app's private data directory, built from the
        // package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // The mixed-content and third-party cookie APIs exist from Lollipop (API 21).
        // Compatibility mode lets some insecure subresources load on a secure page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // zoomEnabled drives five settings at once: built-in zoom, pinch support, overview mode
        // and wide viewport all follow it. The on-screen zoom buttons stay hidden either way.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads are handed to another app as a view intent that carries the reported MIME
        // type. If no app accepts it, the URL is opened through IntentUtils instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // User does not have an app to handle this content
                    IntentUtils.openUrl(webView.getContext(), url);
                }
            }
        });
        String webContent = "file:///android_asset/" + "Website_1587546818_a83fcac2c2";

        String navPage = "";
        Intent intent = this.getIntent();
        if(intent != null) {
            navPage = intent.getStringExtra("com.mivorio.dev476632.app481809.NAVIGATION_PAGE");
        }

        // Load priority: a non-empty navigation extra wins, then saved WebView state, then the
        // configured start URL. An empty extra falls through like a missing one.
        if(navPage != null && !navPage.equals("")) {
            String navUrl = webContent + String.valueOf(navPage);
            webView.loadUrl(navUrl);
        } else if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website_1587546818_a83fcac2c2_webview_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so that page callbacks can change its action view. If a load began before the menu
        // existed, onPageStarted found refreshItem null, so the spinner is started here.
        refreshItem = menu.findItem(R.id.refresh);

        if(pageLoading) {
            startRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first walks the WebView history. The activity handles the key only when
        // there is no earlier page, or when the WebView was nulled after a renderer crash.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // React to the user tapping the refresh menu item.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Loading currentUrl rather than calling reload matters after an error. The view then
        // shows about:blank, and reload would only reload the blank page, whereas currentUrl still
        // holds the failed page.
        if (id == R.id.refresh) {
            // webView is null after onRenderProcessGone. In that case the item is still consumed,
            // but nothing is reloaded.
            if (webView != null) {
                if (currentUrl != null) {
                    webView.loadUrl(currentUrl);
                } else {
                    webView.reload();
                }
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses the WebView and cookie syncing and clears resumed, so that load errors arriving
        // in the background blank the page without opening a dialog.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 with both a parked callback and a parked origin is handled here.
        // Every other result goes to the superclass.
        if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // An empty result array, which arrives when the request is interrupted, counts as
            // denied. Otherwise a single non-granted entry denies, so [GRANTED, DENIED] gives
            // false.
            boolean allPermissionsGranted = grantResults.length > 0;
            if(grantResults.length > 0) {
                for(int result : grantResults) {
                    if(result != PackageManager.PERMISSION_GRANTED) {
                        allPermissionsGranted = false;
                        break;
                    }
                }
            }

            // The last argument false means the WebView does not retain the decision, so the page
            // is asked again the next time it requests location.
            pendingGeoCallback.invoke(pendingGeoOrigin, allPermissionsGranted, false);

            // Cleared so that a later code-1 result cannot answer a callback that has already been
            // invoked.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the WebView state is saved; super is not called.
        if(webView != null) {
            // Saves the back/forward list, which onCreate restores when the new intent carries no
            // navigation extra.
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Static, so every instance shares it. It answers isParentReachable.
     */
    private static MivorioActivity.NavigationHelper activityHelper = new MivorioActivity.NavigationHelper();
    private String pendingGeoOrigin = null;
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * When true, handleUrlOverride opens every URL not marked internal in another app, and sms
     * links reach that branch too. When false, sms links get a dedicated SMS intent and plain URLs
     * load in the WebView.
     */
    private boolean handleExternalLinks = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished. It lets onCreateOptionsMenu start the
     * spinner for a load already in progress.
     */
    private boolean pageLoading = false;
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = false;

    /**
     * Decides geolocation prompts from pages, possibly via a runtime permission request, and
     * raises the database quota on demand.
     */
    final class AppWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // With the flag off, the prompt is denied at once. If both permissions are held, it is
            // allowed. Otherwise the callback and origin are parked and a rationale dialog or a
            // direct request follows, and onRequestPermissionsResult answers.
            if(geolocationEnabled) {
                int fineLocationStatus = android.support.v4.content.ContextCompat.checkSelfPermission(Website_1587546818_a83fcac2c2.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationStatus = android.support.v4.content.ContextCompat.checkSelfPermission(Website_1587546818_a83fcac2c2.this, android.Manifest.permission.ACCESS_COARSE_LOCATION);

                // A single missing permission triggers a request for both.
                if(fineLocationStatus != PackageManager.PERMISSION_GRANTED || coarseLocationStatus != PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    if(ActivityCompat.shouldShowRequestPermissionRationale(Website_1587546818_a83fcac2c2.this, android.Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website_1587546818_a83fcac2c2.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // OK requests the permissions. The parked callback is
                                        // answered later, in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Website_1587546818_a83fcac2c2.this, locationPermissions, 1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel, and dismissing the dialog, deny the origin
                                        // without asking the system for permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website_1587546818_a83fcac2c2.this);
                        dialogBuilder.setMessage(message)
                         .setPositiveButton(android.R.string.ok, onClickListener)
                         .setNegativeButton(android.R.string.cancel, onClickListener)
                         .setOnCancelListener(onCancelListener)
                         .create().show();
                    } else {
                        ActivityCompat.requestPermissions(Website_1587546818_a83fcac2c2.this, locationPermissions, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size and ignores quota and totalQuota. For
            // example, an estimated 5 MB becomes a 10 MB quota.
            quotaUpdater.updateQuota(estimatedDatabaseSize * 2);
        }
    }

    /**
     * Routes navigations, records the page being loaded for refresh and Retry, toggles the refresh
     * spinner, and reacts to load errors and renderer crashes.
     */
    final class AppWebViewClient extends WebViewClient {

        /**
         * Last URL sent to another app or let through to the WebView. When about:blank is
         * requested, it is handled again through the override or loaded directly.
         */
        String lastLoadedUrl = "";

        // Sends special schemes to other apps; returns true when the WebView must not load the URL itself.
        private boolean handleUrlOverride(WebView view, Uri url) {
            String scheme = url.getScheme();

            String urlString = url.toString();
            // App links are checked before any scheme. They are always consumed and recorded, even
            // when opening them fails.
            if(UriUtils.isAppLink(url)) {
                if (!IntentUtils.openAppLink(Website_1587546818_a83fcac2c2.this, url)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                }
                lastLoadedUrl = url.toString();
                return true;
            }
            // Each special scheme is passed through IntentFactory.prepareUri and sent to another
            // app. Returning true stops the WebView from loading a URL it cannot display.
            if("tel".equals(scheme)) {
                // Phone links are normalised by UriUtils.getPhoneUri and opened with ACTION_DIAL,
                // which fills in the dialer without placing the call.
                Uri dialUri = IntentFactory.prepareUri(UriUtils.getPhoneUri(url), 5432);
                startActivityWithFallback(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!handleExternalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                Uri smsUri = IntentFactory.prepareUri(url, 5432);
                startIntentForUri(smsUri, scheme);
                return true;
            } else if("mailto".equals(scheme)) {
                Uri mailUri = IntentFactory.prepareUri(url, 5418);
                startActivityWithFallback(Intent.ACTION_VIEW, mailUri, R.string.no_email_clients_configured);
                return true;
            } else if("geo".equals(scheme)) {
                Uri geoUri = IntentFactory.prepareUri(url, 5418);
                startActivityWithFallback(Intent.ACTION_VIEW, geoUri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if("market".equals(scheme)) {
                Uri marketUri = IntentFactory.prepareUri(url, 5432);
                startActivityWithFallback(Intent.ACTION_VIEW, marketUri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if("vnd.youtube".equals(scheme)) {
                Uri youtubeUri = IntentFactory.prepareUri(url, 5383);
                startActivityWithFallback(Intent.ACTION_VIEW, youtubeUri, R.string.no_app_found_to_open_url);
                return true;
            } else if(handleExternalLinks) {
                Uri externalUri = null;
                if(UriUtils.shouldOpenInternally(url)) {
                    lastLoadedUrl = urlString;
                    return false;
                } else {
                    try {
                        externalUri = IntentFactory.toExternalUri(url);
                        urlString = externalUri.toString();

                        try {
                            IntentUtils.openUrl(view.getContext(), urlString);
                        } catch (ActivityNotFoundException exception) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastLoadedUrl = urlString;
                        return true;
                    } catch(Exception ex) {
                        if(UriUtils.shouldOpenInternally(url)) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.shortenForDisplay(UriUtils.toDisplayString(url))), Toast.LENGTH_SHORT).show();
                        } else if(externalUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                            lastLoadedUrl = urlString;
                            return true;
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(url)), Toast.LENGTH_SHORT).show();
                        }

                        lastLoadedUrl = url.toString();
                        return true;
                    }
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Re-handle the previous URL if it used one of the special schemes.
                boolean replayLastUri = false;
                // The previous URL, not about:blank, decides what happens. A special scheme is
                // routed again; anything else is loaded in the view.
                Uri lastUri = Uri.parse(lastLoadedUrl);
                if(lastUri != null) {
                    String lastScheme = lastUri.getScheme();
                    if ("mivorio".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        replayLastUri = true;
                    }
                }

                if(replayLastUri) {
                    handleUrlOverride(view, lastUri);
                } else {
                    view.loadUrl(lastLoadedUrl);
                }
                // The recursive result is ignored. about:blank itself is always consumed and never
                // loaded through this path.
                return true;
            } else {
                // Ordinary URLs are recorded and returned as false, so the WebView loads them
                // itself.
                lastLoadedUrl = url.toString();
                return false;
            }
        }

        /**
         * The API 24+ overload passes the request's Uri straight through. Older versions use the
         * String overload below, which parses the URL first.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrlOverride(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and consumed without loading anything.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlOverride(view, uri);
            } else {
                lastLoadedUrl = url;
                return true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank, loaded after an error, never replaces currentUrl, so refresh and Retry
            // still target the failed page.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }

            pageLoading = true;
            startRefreshing();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
            }

            // Flushes cookies to persistent storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // Clearing the history once the blank error page finishes drops every back entry. The
            // back key then leaves the activity instead of stepping into the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        // Blanks the page and offers a retry when the current URL fails to load.
        private void showConnectionError(final WebView view, String failingUrl) {
            // Only failures of the page currently loading are acted on. A failing image or script
            // has a URL different from currentUrl and is ignored.
            if (currentUrl != null && currentUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                    // The page is blanked even when paused or finishing. Only the dialog is
                    // skipped, because showing it then could fail.
                    if(resumed && !isFinishing()) {
                        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Website_1587546818_a83fcac2c2.this);
                        dialogBuilder.setTitle("No Internet connection");
                        dialogBuilder.setMessage("Please check your connection and try again.");
                        dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (currentUrl != null) {
                                    // Retry loads currentUrl, which still holds the failed URL
                                    // because about:blank never overwrites it.
                                    view.loadUrl(currentUrl);
                                }
                            }
                        });

                        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialogBuilder.create().show();
                    }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        /**
         * This overload is also called for subresource failures. showConnectionError filters those
         * out by comparing against currentUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Uri failingUri = request.getUrl();

            String failingUrl = failingUri.toString();
            showConnectionError(view, failingUrl);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys and nulls the WebView, so the null checks in onKeyDown, refresh, state
            // saving and invokeWebViewMethod turn into no-ops. Returning true reports that the app
            // handled the crash.
            if(webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        /**
         * Records the URI, then starts the action. If that throws, it shows the message unless the
         * resource id is 0 and returns false; callers ignore the result.
         */
        private boolean startActivityWithFallback(String action, Uri uri, int msgResource) {
            lastLoadedUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch(Exception ex) {
                if(msgResource != 0) {
                    Toast.makeText(getApplicationContext(), msgResource, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Builds the SMS intent through IntentUtils with the original scheme. Any failure shows a
         * generic toast and returns false.
         */
        private boolean startIntentForUri(Uri uri, String scheme) {
            lastLoadedUrl = uri.toString();
            try {
                Intent i = IntentUtils.createSmsIntent(uri, scheme);
                startActivity(i);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }
    }
}
