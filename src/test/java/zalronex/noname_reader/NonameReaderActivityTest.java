package zalronex.noname_reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NonameReaderActivityTest {
    private ActivityController<NonameReaderActivity> controller;
    private NonameReaderActivity activity;
    private ShadowWebView web;

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(NonameReaderActivity.class, intent).setup();
        activity = controller.get();
        web = shadowOf(activity.mainWebView);
    }

    private NonameReaderActivity.WebAppInterface bridge() {
        return (NonameReaderActivity.WebAppInterface) web.getJavascriptInterface("Android");
    }

    private boolean press(int keyCode, int action) {
        return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launchShowsReaderPage() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalronex.noname_reader");
        assertEquals(NonameReaderActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);
        assertTrue(activity.mainWebView.getSettings().getJavaScriptEnabled());
        assertNotNull(web.getJavascriptInterface("Android"));
        assertEquals("file:///android_asset/web/index.html", web.getLastLoadedUrl());
        activity.getAssets().open("web/index.html").close();
    }

    @Test
    public void linkFromAnotherAppIsShownOnStartAndWhileRunning() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news?q='7'")));
        assertEquals("javascript:showURLActivity('https\\u003a\\u002f\\u002fexample\\u002eorg\\u002fnews"
                + "\\u003fq\\u003d\\u00277\\u0027');", web.getLastLoadedUrl());
        activity.mainWebView.loadUrl("about:blank");
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("about:blank", web.getLastLoadedUrl());
        String second = "javascript:showURLActivity('https\\u003a\\u002f\\u002fexample\\u002eorg\\u002fsecond');";
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/second"))).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, web.getLastLoadedUrl());
        activity.mainWebView.loadUrl("about:blank");
        bridge().documentReady();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, web.getLastLoadedUrl());
    }

    @Test
    public void menuKeyTogglesDrawer() {
        start(new Intent());
        assertTrue(press(KeyEvent.KEYCODE_MENU, KeyEvent.ACTION_DOWN));
        assertEquals("javascript:app.toggleDrawer()", web.getLastLoadedUrl());
    }

    @Test
    public void volumeKeysScrollByAScreen() {
        start(new Intent());
        activity.mainWebView.setBottom(1000);
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_DOWN));
        assertEquals(950, activity.mainWebView.getScrollY());
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.ACTION_UP));
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_DOWN));
        assertEquals(0, activity.mainWebView.getScrollY());
        assertTrue(press(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP));
    }

    @Test
    public void backKeyGoesBackElseMovesTaskToBack() {
        start(new Intent());
        web.setCanGoBack(true);
        assertTrue(press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        web.setCanGoBack(false);
        assertTrue(press(KeyEvent.KEYCODE_BACK, KeyEvent.ACTION_DOWN));
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void shareURLOffersAChooserForTheText() {
        start(new Intent());
        bridge().shareURL("https://example.org/a");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("https://example.org/a", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showToastShowsAShortToast() {
        start(new Intent());
        bridge().showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void networkTypeFollowsConnectedNetworks() {
        start(new Intent());
        assertEquals("wifi", networkType(true, true));
        assertEquals("3g", networkType(false, true));
        assertEquals("", networkType(false, false));
    }

    private String networkType(boolean wifi, boolean mobile) {
        ShadowConnectivityManager connectivity = shadowOf(activity.getSystemService(ConnectivityManager.class));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_WIFI, 0, true, wifi));
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                null, ConnectivityManager.TYPE_MOBILE, 0, true, mobile));
        return bridge().getNetworkType();
    }

    @Test
    public void linksInThePageOpenInTheRightApp() {
        start(new Intent());
        WebViewClient client = web.getWebViewClient();
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);

        assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView, "mailto:reader@example.org"));
        Intent email = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("mailto:reader@example.org"), email.getData());
        assertArrayEquals(new String[] {"reader@example.org"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(mail, email.resolveActivity(activity.getPackageManager()));

        assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView, "https://example.org/pics/cat.jpg"));
        Intent image = nextStarted();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("image/*", image.getType());
        assertEquals(Uri.parse("https://example.org/pics/cat.jpg"), image.getData());

        assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView, "https://example.org/page.html"));
        Intent other = nextStarted();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertNull(other.getType());
        assertEquals(Uri.parse("https://example.org/page.html"), other.getData());

        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.mainWebView, "magnet:?xt=urn:btih:c12fe1"));
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseAndResumeReachTheWebView() {
        start(new Intent());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
    }
}
