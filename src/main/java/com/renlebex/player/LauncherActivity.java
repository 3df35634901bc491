/*
 * Hosts the web front end in a full-screen WebView and links it with the native playback service.
 * onCreate makes sure the local engine is running, then packs its port, token and device details
 * into a JSON config that the page reads through NativeBridge. Page calls on the bridge go to
 * PlaybackService for the media notification and alerts. The service's notification buttons come
 * back through the static activeInstance and dispatchMediaAction, which run script in the page.
 * Static accessors at the end let helper classes reach the file-chooser callback, the immersive
 * state and the script runner.
 */
package com.renlebex.player;

import app.platform.ActionTask;
import app.platform.BridgeShowTask;
import app.platform.FileChooserClient;
import app.platform.NotificationHelper;
import app.platform.PlayerWebView;
import app.platform.UrlOverrideClient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class LauncherActivity extends Activity {
    /**
     * This page is loaded once, at the end of onCreate.
     */
    private static final String SITE = "https://frontend.example/";
    /**
     * Static and filled once; this class never reads it itself and only hands it out through
     * getAllowedHosts.
     */
    private static final Set<String> ALLOWED_HOSTS = new HashSet<>(Arrays.asList(
        "frontend.example",
        "backend.example",
        "www.youtube.com",
        "www.youtube-nocookie.com",
        "accounts.google.com",
        "fonts.googleapis.com",
        "fonts.gstatic.com",
        "cdn.tailwindcss.com",
        "127.0.0.1",
        "localhost"
    ));

    /**
     * onActivityResult routes a result to the pending file callback only when it carries this
     * request code.
     */
    public static final int FILE_CHOOSER_REQ = 1042;
    private PlayerWebView webView;
    /**
     * Holds at most one pending chooser callback. It is set through setFileCallback and cleared
     * after its single delivery.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Stays "{}" if building the config throws, so getConfig always returns parseable JSON.
     */
    private String bridgeConfigJson = "{}";
    /** True while the immersive fullscreen mode is applied or last requested by the page. */
    private volatile boolean isImmersive = false;

    @SuppressLint("SetJavaScriptEnabled")
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so dispatchMediaAction can reach this activity. onDestroy clears it only if no
        // newer instance has replaced it.
        activeInstance = this;
        Window w = getWindow();

        // Let the window color the system bars
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(Color.parseColor("#080A0E"));
        w.setNavigationBarColor(Color.parseColor("#080A0E"));

        // Start engine + playback service
        Application.ensureEngine(this);
        // A service start failure is ignored, so the page still loads.
        try { PlaybackService.start(this); } catch (Throwable ignored){}

        // Build bridge config
        try {
            JSONObject cfg = new JSONObject();
            cfg.put("platform", "android");
            cfg.put("version", "1.4.4");
            cfg.put("bridgeUrl", "http://127.0.0.1:" + Application.getEnginePort());
            cfg.put("bridgeToken", Application.getEngineToken());
            // Device info
            cfg.put("cpuCores", Runtime.getRuntime().availableProcessors());
            cfg.put("sdkInt", Build.VERSION.SDK_INT);
            cfg.put("deviceModel", Build.MODEL != null ? Build.MODEL : "");
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                long totalMem = mi.totalMem;
                // Bytes to MiB, rounded; for example 4294967296 / 1048576 gives 4096.
                if (totalMem > 0) cfg.put("totalRamMb", Math.round(totalMem / 1048576.0));
                long availMem = mi.availMem;
                if (availMem > 0) cfg.put("availRamMb", Math.round(availMem / 1048576.0));
                cfg.put("lowRam", am.isLowRamDevice());
            }
            // Replaces the default only if every put above succeeded.
            bridgeConfigJson = cfg.toString();
        } catch (Throwable ignored){}

        webView = new PlayerWebView(this);
        webView.setBackgroundColor(Color.parseColor("#080A0E"));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Lets script-started playback, such as the calls sent by dispatchMediaAction, run without
        // waiting for a user tap.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);

        // Applied only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) NotificationHelper.disableSafeBrowsing(s);

        // Page script reaches NativeBridge under this global name, and only methods marked
        // @JavascriptInterface are visible.
        webView.addJavascriptInterface(new NativeBridge(), "__BH_ANDROID_BRIDGE__");
        webView.setWebViewClient(new UrlOverrideClient(this));
        webView.setWebChromeClient(new FileChooserClient(this));

        setContentView(webView);
        // Loaded last, so the first load already uses the settings, bridge and clients set above.
        webView.loadUrl(SITE);
    }

    // -------------------------------------------------------------------------
    // JS Bridge
    // -------------------------------------------------------------------------
    public class NativeBridge {
        /**
         * Lets task objects that receive this bridge, such as ActionTask and BridgeShowTask, reach
         * the owning activity.
         */
        public final LauncherActivity activity = LauncherActivity.this;

        /**
         * Bridge methods run on a WebView background thread, which is why the UI work below is
         * posted with runOnUiThread.
         */
        @JavascriptInterface public String getConfig() {
            return bridgeConfigJson;
        }
        @JavascriptInterface public void openExternal(String url) {
            // Null input or any scheme other than http/https is dropped silently.
            if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) return;
            runOnUiThread(new ActionTask(1, this, url));
        }
        @JavascriptInterface public void updateMediaState(String title, String artist, boolean playing) {
            PlaybackService.updateState(LauncherActivity.this, title, artist, playing);
        }
        @JavascriptInterface public boolean toggleFullscreen() {
            // The flag flips right away on the bridge thread and the new value is returned. Two
            // quick calls therefore return true and then false, even before the posted UI task
            // runs.
            boolean target = !isImmersive;
            isImmersive = target;
            runOnUiThread(new BridgeShowTask(this, target));
            return target;
        }
        @JavascriptInterface public void showAlert(String title, String message) {
            PlaybackService.showAccessAlert(LauncherActivity.this, title, message);
        }
        @JavascriptInterface public void stopPlayback() {
            PlaybackService.stopPlayback(LauncherActivity.this);
        }
    }

    // -------------------------------------------------------------------------
    // Immersive / system bars
    // -------------------------------------------------------------------------
    private void applyImmersive(boolean enabled) {
        // Also sets the flag, so a call through setImmersive keeps the state in step with the
        // window.
        isImmersive = enabled;
        View decor = getWindow().getDecorView();
        if (enabled) {
            // Hides both bars and lays content out beneath them. With sticky immersive mode, a
            // swipe shows the bars only for a moment.
            int flags = View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            decor.setSystemUiVisibility(flags);
        } else {
            // Clears every flag set above, including the layout ones.
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    // -------------------------------------------------------------------------
    // File chooser
    // -------------------------------------------------------------------------
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs both the matching code and a pending callback; anything else goes to the default
        // handling.
        if (requestCode == FILE_CHOOSER_REQ && fileCallback != null) {
            // A cancelled chooser is delivered too, with parseResult's null result, so the page's
            // pending file request still completes.
            fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            // Cleared so a later result can't reuse a callback that was already answered.
            fileCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------
    @Override public void onBackPressed() {
        // With no history left, the task moves to the back instead of finishing, so the activity
        // and its page stay alive.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else moveTaskToBack(true);
    }

    @Override public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            // onPause doesn't pause the WebView or its timers, so this only matters if something
            // else paused them.
            webView.resumeTimers();
        }
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onDestroy() {
        if (activeInstance == this) activeInstance = null;
        if (webView != null) {
            // Destroyed before super.onDestroy.
            webView.destroy();
        }
        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // Media dispatch (called from the playback service's notification actions)
    // -------------------------------------------------------------------------
    private static volatile LauncherActivity activeInstance = null;
    public static void dispatchMediaAction(String action) {
        LauncherActivity activity = activeInstance;
        if (activity == null || activity.webView == null) return;
        // "prev" and "next" map to their track calls, and any other value, including "toggle" or
        // null, toggles play. The window.app guard makes the script do nothing until the page has
        // defined app.
        String js = "prev".equals(action) ? "if(window.app)app.prevTrack();"
                  : "next".equals(action) ? "if(window.app)app.nextTrack();"
                  : "if(window.app)app.togglePlay();";
        // Posted to the UI thread because the service calls this from off the activity, and
        // WebView calls belong on the UI thread.
        activity.runOnUiThread(new ActionTask(0, activity, js));
    }

    // Accessors for the helper classes in the platform package
    public static void runScript(LauncherActivity activity, String js) {
        evaluateScript(activity, js);
    }
    private static void evaluateScript(LauncherActivity activity, String js) {
        // The result is discarded, and nothing runs if the WebView is gone.
        if (activity.webView != null) activity.webView.evaluateJavascript(js, null);
    }
    public static void setFileCallback(LauncherActivity activity, ValueCallback<Uri[]> cb) { activity.fileCallback = cb; }
    public static ValueCallback<Uri[]> getFileCallback(LauncherActivity activity) { return activity.fileCallback; }
    /**
     * Goes through applyImmersive, so the window flags and the stored flag change together.
     */
    public static void setImmersive(LauncherActivity activity, boolean v) { activity.applyImmersive(v); }
    public static boolean isImmersive(LauncherActivity activity) { return activity.isImmersive; }
    public static String getBridgeConfigJson(LauncherActivity activity) { return activity.bridgeConfigJson; }
    public static Set<String> getAllowedHosts() { return ALLOWED_HOSTS; }
}
