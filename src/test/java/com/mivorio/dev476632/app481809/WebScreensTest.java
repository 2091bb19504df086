/*
 * Tests the two WebView screens: the website screen, which loads from the feed server, and the
 * Html27688 screen, which loads from the app's assets. Most checks call the WebViewClient and
 * WebChromeClient that each screen installs. They check which links stay in the WebView and which
 * become intents, and what the screen does when a page fails to load. They also cover refresh, the
 * back key, loss of the render process, and the answer given to a geolocation prompt.
 */
package com.mivorio.dev476632.app481809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;

public class WebScreensTest extends AppTest {

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webView1);
    }

    /**
     * Calls the screen's shouldOverrideUrlLoading directly. True means the screen handled the link
     * itself, usually by starting an activity, and false lets the WebView load it.
     */
    private static boolean tap(Activity activity, String url) {
        WebView view = webView(activity);
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    @Test
    public void theWebsiteLoadsItsPageAndHandsLinksToOtherApps() {
        Website_1587546818_a83fcac2c2 site = Robolectric.buildActivity(Website_1587546818_a83fcac2c2.class).setup().get();
        assertEquals(FeedServer.BASE + "/site/index.html", shadowOf(webView(site)).getLastLoadedUrl());

        assertTrue(tap(site, "tel://555-1234"));
        Intent dial = shadowOf(site).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555-1234", dial.getDataString());
        assertTrue(tap(site, "mailto:listener@example.com"));
        assertEquals("mailto:listener@example.com", shadowOf(site).getNextStartedActivity().getDataString());
        assertTrue(tap(site, "geo:0,0?q=Main"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(site).getNextStartedActivity().getAction());
        assertTrue(tap(site, "sms:5551234"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(site).getNextStartedActivity().getAction());
        // A page on the same site stays in the WebView.
        assertFalse(tap(site, FeedServer.BASE + "/site/other.html"));

        assertTrue(tap(site, "mivorio://Html27688/page2.html"));
        Intent archive = shadowOf(site).getNextStartedActivity();
        assertEquals(Html27688.class.getName(), archive.getComponent().getClassName());
        Html27688 page = Robolectric.buildActivity(Html27688.class, archive).setup().get();
        assertEquals("file:///android_asset/Html27688/page2.html", shadowOf(webView(page)).getLastLoadedUrl());

        // With activity checking on, starting an activity that nothing resolves throws, so the
        // screen's failure toasts are reached.
        shadowOf(site.getApplication()).checkActivities(true);
        tap(site, "market://details?id=x");
        assertEquals("No app found to open the store link", ShadowToast.getTextOfLatestToast());
        // An unknown screen name gives the general failure toast, which includes the link.
        tap(site, "mivorio://NoSuchScreen");
        assertEquals("Failed to open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedPageOffersRetryAndRefreshReloadsIt() {
        Website_1587546818_a83fcac2c2 site = Robolectric.buildActivity(Website_1587546818_a83fcac2c2.class).setup().get();
        WebView view = webView(site);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String page = FeedServer.BASE + "/site/index.html";
        // The error follows a page start, so the screen knows which page failed, blanks the view
        // and shows the retry dialog.
        client.onPageStarted(view, page, null);
        client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "down", page);
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button reloads the page that failed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(view).getLastLoadedUrl());

        // Refresh reloads the site's page rather than the current about:blank.
        view.loadUrl("about:blank");
        site.onOptionsItemSelected(menuItem(site, R.id.refresh));
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void backAfterTheRenderProcessIsGoneReachesTheScreen() {
        for (Class<? extends Activity> type : Arrays.asList(Website_1587546818_a83fcac2c2.class, Html27688.class)) {
            Activity screen = Robolectric.buildActivity(type).setup().get();
            WebView view = webView(screen);
            // Both screens report that they handled the render process loss, and back is then
            // consumed without calling goBack.
            assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
            assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(0, shadowOf(view).getGoBackInvocations());
        }
    }

    @Test
    public void theArchiveLoadsItsAssetAndBackWalksTheHistory() throws Exception {
        Html27688 archive = Robolectric.buildActivity(Html27688.class).setup().get();
        WebView view = webView(archive);
        assertEquals("file:///android_asset/Html27688/index.html", shadowOf(view).getLastLoadedUrl());
        // The page asset exists and is not empty.
        try (InputStream page = archive.getAssets().open("Html27688/index.html")) {
            assertTrue(page.read() > 0);
        }
        assertTrue(tap(archive, "tel:5551234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(archive).getNextStartedActivity().getAction());

        // With history to go back to, back calls goBack once and consumes the key.
        shadowOf(view).setCanGoBack(true);
        assertTrue(archive.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());

        // An array so the callback can write to it; it starts as true, so ending false shows the
        // prompt was denied.
        boolean[] allowed = { true };
        shadowOf(view).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://localhost",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        allowed[0] = allow;
                    }
                });
        assertFalse(allowed[0]);
    }
}
