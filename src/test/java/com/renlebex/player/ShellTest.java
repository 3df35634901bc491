/*
 * Tests the LauncherActivity shell through the same entry points the page and the system use.
 * These are the NativeBridge object registered as __BH_ANDROID_BRIDGE__, the WebView and Chrome
 * clients, PlaybackService intents and media-session callbacks, activity results and back presses.
 * Robolectric records started services without running them, so tests take the recorded intent and
 * run it through a ServiceController. Work the shell posts to the UI thread is run by idling the
 * main looper. Framework parts Robolectric lacks, such as the WebView provider and hidden
 * interfaces, are filled in with reflection and dynamic proxies.
 */
package com.renlebex.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;

import app.platform.PlayerWebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The shell's jobs, run on the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private LauncherActivity activity;
    private PlayerWebView webView;
    private LauncherActivity.NativeBridge bridge;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        webView = (PlayerWebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Takes the object the activity registered for the page. The cast fails if another type is
        // registered under that name.
        bridge = (LauncherActivity.NativeBridge) Shadows.shadowOf(webView).getJavascriptInterface("__BH_ANDROID_BRIDGE__");
    }

    private Intent startedService(String action) {
        Intent i;
        // Consumes recorded service intents, skipping those with other actions, such as the one
        // sent at start-up, until it finds the wanted action. The assertion names the action if
        // none is found.
        do {
            i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (i != null && !action.equals(i.getAction()));
        assertNotNull(action, i);
        return i;
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a gesture. Only its URL matters to the navigation checks.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void getConfigReportsEngineAndDevice() throws Exception {
        JSONObject cfg = new JSONObject(bridge.getConfig());
        assertEquals("android", cfg.getString("platform"));
        assertEquals("1.4.4", cfg.getString("version"));
        // The bridge URL is built from the engine's port on the loopback address, and the token is
        // passed through unchanged.
        assertEquals("http://127.0.0.1:" + Application.getEnginePort(), cfg.getString("bridgeUrl"));
        assertEquals(Application.getEngineToken(), cfg.getString("bridgeToken"));
        assertTrue(cfg.getInt("cpuCores") > 0);
        assertEquals(35, cfg.getInt("sdkInt"));
        assertTrue(cfg.has("deviceModel") && cfg.has("lowRam"));
    }

    @Test
    public void navigationKeepsAllowedHostsAndOtherSchemesAndSendsOthersOut() {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        assertFalse(override("https://www.youtube.com/watch?v=abc"));
        assertFalse(override("intent://scan/#Intent;end"));
        assertNull(shadow.getNextStartedActivity());
        // Any other web host returns true and is handed out through an ACTION_VIEW intent with the
        // same URL.
        assertTrue(override("https://example.org/"));
        Intent out = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/", out.getDataString());
    }

    private boolean override(String url) {
        return Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url));
    }

    @Test
    public void openExternalOpensWebLinksOnly() {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        bridge.openExternal("ftp://files.example/a");
        bridge.openExternal(null);
        // Idling the main looper runs anything openExternal posted. That way the absence of a
        // started activity for the ftp and null links means they were ignored, not merely delayed.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadow.getNextStartedActivity());
        bridge.openExternal("https://example.org/page");
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent out = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.org/page", out.getDataString());
    }

    @Test
    public void updateMediaStateShowsTrackAndPlayingState() {
        bridge.updateMediaState("Song A", "Artist B", true);
        // updateMediaState sends an ACTION_UPDATE intent. Running a service built from that intent
        // posts notification 4091.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, startedService(PlaybackService.ACTION_UPDATE)).create().startCommand(0, 1);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Notification n = Shadows.shadowOf(nm).getNotification(4091);
        assertEquals("Song A", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist B", n.extras.getString(Notification.EXTRA_TEXT));
        // There are three actions, and the middle one reads Pause while playing.
        assertEquals(3, n.actions.length);
        assertEquals("Pause", n.actions[1].title.toString());
        // Read by reflection because the service's session field and the framework's stored
        // PlaybackState are not public.
        MediaSession session = ReflectionHelpers.getField(service.get(), "mediaSession");
        PlaybackState state = ReflectionHelpers.getField(session, "mPlaybackState");
        assertEquals(PlaybackState.STATE_PLAYING, state.getState());
        // A wake lock is held while playing and released once the state is not playing, as checked
        // further down.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        bridge.updateMediaState("", "Artist B", false);
        service.withIntent(startedService(PlaybackService.ACTION_UPDATE)).startCommand(0, 2);
        // An empty title falls back to "Black Hole Player".
        assertEquals("Black Hole Player", Shadows.shadowOf(nm).getNotification(4091).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void mediaControlsReachThePage() {
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        ShadowWebView page = Shadows.shadowOf(webView);
        // Each action maps to one JavaScript call, guarded by window.app, so nothing runs before
        // the page defines app.
        String[][] cases = {
            {PlaybackService.ACTION_PREV, "if(window.app)app.prevTrack();"},
            {PlaybackService.ACTION_TOGGLE, "if(window.app)app.togglePlay();"},
            {PlaybackService.ACTION_NEXT, "if(window.app)app.nextTrack();"},
        };
        for (String[] c : cases) {
            service.withIntent(new Intent(activity, PlaybackService.class).setAction(c[0])).startCommand(0, 1);
            // The JavaScript is evaluated on the main looper, so the looper must be idled before
            // reading the last script.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], page.getLastEvaluatedJavascript());
        }
        MediaSession session = ReflectionHelpers.getField(service.get(), "mediaSession");
        String[][] callbacks = {{"dispatchPrevious", "prevTrack"}, {"dispatchPause", "togglePlay"}, {"dispatchNext", "nextTrack"}};
        for (String[] c : callbacks) {
            // The session's dispatch methods are hidden and are called with a null RemoteUserInfo.
            // Pause maps to the same togglePlay call as the toggle action.
            ReflectionHelpers.callInstanceMethod(session, c[0],
                ReflectionHelpers.ClassParameter.from(android.media.session.MediaSessionManager.RemoteUserInfo.class, null));
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            assertEquals("if(window.app)app." + c[1] + "();", page.getLastEvaluatedJavascript());
        }
    }

    @Test
    public void stopPlaybackLeavesForegroundAndStops() {
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class).create();
        bridge.stopPlayback();
        // ACTION_STOP both leaves the foreground and stops the service itself.
        service.withIntent(startedService(PlaybackService.ACTION_STOP)).startCommand(0, 1);
        ShadowService shadow = Shadows.shadowOf(service.get());
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
    }

    @Test
    public void showAlertPostsOnAlertChannelWithDefaults() {
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        bridge.showAlert("Access granted", "Welcome");
        // Alerts use id 4092 on channel bh_alerts, separate from playback's 4091, and carry a
        // content intent.
        Notification n = Shadows.shadowOf(nm).getNotification(4092);
        assertEquals("bh_alerts", n.getChannelId());
        assertEquals("Access granted", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Welcome", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.contentIntent);
        // A null title and null text fall back to "Black Hole Access" and an empty string, both
        // posted under the same id.
        bridge.showAlert(null, null);
        n = Shadows.shadowOf(nm).getNotification(4092);
        assertEquals("Black Hole Access", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void toggleFullscreenFlipsImmersiveFlags() throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        // The return value is the new fullscreen state. The flag work is posted to the UI thread,
        // so the looper is idled before reading the flags.
        assertTrue(bridge.toggleFullscreen());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        int flags = decor.getSystemUiVisibility();
        // The mask ignores any other visibility bits the decor view may carry.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
            flags & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        assertFalse(bridge.toggleFullscreen());
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());

        // The page calls in on the bridge's own thread, ahead of the UI thread.
        boolean[] twice = new boolean[2];
        // Both calls finish before the UI thread runs, yet they return true and then false. The
        // state therefore flips at once on the calling thread, and the queued UI work leaves the
        // view visible.
        Thread page = new Thread(() -> { twice[0] = bridge.toggleFullscreen(); twice[1] = bridge.toggleFullscreen(); });
        page.start();
        page.join();
        assertTrue(twice[0]);
        assertFalse(twice[1]);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }

    private static WebChromeClient.FileChooserParams chooser() {
        return new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            // Single-file open mode with no accept types. createIntent supplies the picker intent
            // the activity starts.
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
    }

    /**
     * Robolectric has no WebView provider, which parseResult asks; this plain one reads the picked
     * URI from an OK result, as a device's provider does.
     */
    private static Object webViewProvider() throws Exception {
        // Answers any call on the provider's Statics. For RESULT_OK with an intent that has data,
        // it returns that one URI, and otherwise null.
        Object parser = proxy("android.webkit.WebViewFactoryProvider$Statics", (p, m, a) ->
            (int) a[0] == Activity.RESULT_OK && a[1] != null && ((Intent) a[1]).getData() != null
                ? new Uri[] {((Intent) a[1]).getData()} : null);
        // Every call on the provider returns the parser, so the framework's request for its
        // statics gets it.
        return proxy("android.webkit.WebViewFactoryProvider", (p, m, a) -> parser);
    }

    /** An object of the framework's hidden interface that answers every call through handler. */
    private static Object proxy(String interfaceName, InvocationHandler handler) throws Exception {
        // Loads a framework interface that is hidden from the public SDK by name. The proxy then
        // implements it through handler.
        Class<?> type = Class.forName(interfaceName);
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Test
    public void fileChooserCancelsPendingAndHandsResultOnce() throws Exception {
        WebChromeClient client = Shadows.shadowOf(webView).getWebChromeClient();
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        ValueCallback<Uri[]> firstCallback = first::add;
        ValueCallback<Uri[]> secondCallback = second::add;
        assertTrue(client.onShowFileChooser(webView, firstCallback, chooser()));
        // The chooser starts an activity for result with request code 1042, which the results
        // below reuse.
        assertEquals(1042, Shadows.shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(client.onShowFileChooser(webView, secondCallback, chooser()));
        // Opening a second chooser while the first is pending completes the first callback once,
        // with null.
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Uri picked = Uri.parse("content://media/external/audio/7");
        // Installs the provider for onActivityResult's parsing. It is cleared in finally so later
        // tests get Robolectric's default again.
        ReflectionHelpers.setStaticField(android.webkit.WebViewFactory.class, "sProviderInstance", webViewProvider());
        try {
            activity.onActivityResult(1042, Activity.RESULT_OK, new Intent().setData(picked));
            // The same result is delivered twice, but the second callback receives only one value.
            // The pending callback is used once.
            activity.onActivityResult(1042, Activity.RESULT_OK, new Intent().setData(picked));
        } finally {
            ReflectionHelpers.setStaticField(android.webkit.WebViewFactory.class, "sProviderInstance", null);
        }
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {picked}, second.get(0));
    }

    @Test
    public void backGoesBackInHistoryElseMovesTaskBack() {
        ShadowWebView page = Shadows.shadowOf(webView);
        page.setCanGoBack(true);
        // When history allows, back calls goBack and the task stays in front.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(Shadows.shadowOf(activity).isTaskMovedToBack());
        page.setCanGoBack(false);
        // Without history, goBack is not called again, its count stays at 1, and the task moves to
        // the back instead.
        activity.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(Shadows.shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void playerWebViewReportsEveryVisibilityAsVisible() throws Exception {
        List<Object> reported = new ArrayList<>();
        // Records the visibility value the view forwards to its provider delegate.
        Object view = proxy("android.webkit.WebViewProvider$ViewDelegate", (p, m, a) -> {
            if (m.getName().equals("onWindowVisibilityChanged")) reported.add(a[0]);
            return null;
        });
        // Swaps the WebView's private provider for a proxy whose view delegate is the recorder
        // above.
        ReflectionHelpers.setField(webView, "mProvider", proxy("android.webkit.WebViewProvider", (p, m, a) -> view));
        webView.onWindowVisibilityChanged(View.GONE);
        webView.onWindowVisibilityChanged(View.INVISIBLE);
        // Both GONE and INVISIBLE arrive at the provider as 0, which is View.VISIBLE.
        assertEquals(Arrays.asList(0, 0), reported);
    }
}
