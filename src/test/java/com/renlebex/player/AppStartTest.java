/*
 * Checks start-up under Robolectric. The Application has already started the engine, with a
 * positive port and a 48-hex-character token, before any activity exists. LauncherActivity places
 * a PlayerWebView as the first content child and loads the frontend address into it. It also
 * requests PlaybackService, which, once started, goes foreground with notification 4091 on channel
 * bh_playback.
 */
package com.renlebex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import app.platform.PlayerWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startBuildsEngineLoadsFrontendAndStartsForegroundService() {
        assertTrue(Application.getEnginePort() > 0);
        assertTrue(Application.getEngineToken().matches("[0-9a-f]{48}"));

        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        PlayerWebView player = (PlayerWebView) content.getChildAt(0);
        assertEquals("https://frontend.example/", Shadows.shadowOf(player).getLastLoadedUrl());

        android.content.Intent started = Shadows.shadowOf(activity).getNextStartedService();
        assertNotNull(started);
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the service request but does not run it. Building the service from
        // the captured intent and calling startCommand runs its start logic.
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
        ShadowService shadow = Shadows.shadowOf(service.get());
        assertEquals(4091, shadow.getLastForegroundNotificationId());
        Notification n = shadow.getLastForegroundNotification();
        assertEquals("bh_playback", n.getChannelId());
    }
}
