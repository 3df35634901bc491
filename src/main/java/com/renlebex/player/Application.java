/*
 * Holds process-wide state for a local streaming engine and a media download library. On app start
 * it builds the engine synchronously and starts a background thread for library setup.
 * ensureEngine and ensureYtdl are synchronized and idempotent, so activities can call them again
 * at any time. The engine's port and token sit in static fields that other classes read through
 * getEnginePort and getEngineToken.
 */
package com.renlebex.player;

import app.platform.DeviceAuthClient;
import app.platform.RunnableTask;
import app.platform.StreamServer;

import android.content.Context;

import com.yausername.youtubedl_android.YoutubeDL;

import java.security.SecureRandom;

public class Application extends android.app.Application {
    private static StreamServer sharedEngine;
    private static DeviceAuthClient sharedAuth;
    /**
     * Volatile so a check on another thread sees the flag set after init succeeds.
     */
    private static volatile boolean ytdlReady = false;
    private static String sharedToken;
    /**
     * Stays 0 until start returns a port, and 0 or less makes ensureEngine rebuild the engine.
     */
    private static int sharedPort = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        ensureEngine(this);
        // The named thread keeps library setup off the main thread, so onCreate returns without
        // waiting for it.
        new Thread(new RunnableTask(0, this), "bh-ytdl-init").start();
    }

    public static synchronized void ensureEngine(Context context) {
        // A failed start leaves the port at 0, so the next call builds a new auth client, a new
        // token and a new engine.
        if (sharedEngine == null || sharedPort <= 0) {
            DeviceAuthClient auth = new DeviceAuthClient(context);
            sharedAuth = auth;
            // Generate a random per-session token for the local engine.
            byte[] tokenBytes = new byte[24];
            new SecureRandom().nextBytes(tokenBytes);
            StringBuilder hex = new StringBuilder(tokenBytes.length * 2);
            // Masking turns each signed byte into 0–255, so it always gives two hex digits; byte
            // -1 becomes 255 and prints "ff". 24 bytes give a 48-character token.
            for (byte b : tokenBytes) hex.append(String.format("%02x", b & 0xff));
            sharedToken = hex.toString();
            sharedEngine = new StreamServer(context, auth, sharedToken);
            // Any failure is swallowed and the port stays at its previous value.
            try { sharedPort = sharedEngine.start(); } catch (Throwable ignored){}
        }
    }

    public static synchronized boolean ensureYtdl(Context context) {
        // After one success, later calls return at once and skip re-initialization.
        if (ytdlReady) return true;
        try {
            YoutubeDL.getInstance().init(context.getApplicationContext());
            ytdlReady = true;
            return true;
        } catch (Throwable ignored) {
            // The flag stays false, so a later call tries init again.
            return false;
        }
    }

    private void initYtdl() { ensureYtdl(this); }

    // Entry point for the background init task started in onCreate
    public static void runYtdlInit(Application application) { application.initYtdl(); }

    public static int getEnginePort() { return sharedPort; }
    /**
     * Returns "" instead of null before any engine has been built.
     */
    public static String getEngineToken() { return sharedToken != null ? sharedToken : ""; }
}
