/*
 * Runs as a foreground service that owns a media session, a media-style notification and a partial
 * wake lock for playback. Static helpers send intents carrying action strings. onStartCommand
 * handles them by changing curTitle, curArtist and curPlaying, then calling syncSession and
 * reposting the notification. The notification's Previous, Play/Pause and Next buttons send
 * intents back to this service, which forwards them to LauncherActivity.dispatchMediaAction.
 * Alerts use their own channel and notification id, so they never replace the playback
 * notification.
 */
package com.renlebex.player;

import compat.ForegroundServiceHelper;
import app.platform.MediaCallback;
import app.platform.NotificationHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class PlaybackService extends Service {
    public static final String CHANNEL_ID = "bh_playback";
    public static final String ALERT_CHANNEL_ID = "bh_alerts";
    /**
     * Both startForeground and every update post under this id, so each update replaces the
     * previous notification.
     */
    public static final int NOTIF_ID = 4091;
    /**
     * Separate from NOTIF_ID, so a new alert replaces only the previous alert.
     */
    private static final int ALERT_NOTIF_ID = 4092;
    /**
     * onStartCommand matches these strings exactly; any other action is ignored and the service
     * stays sticky.
     */
    public static final String ACTION_TOGGLE = "com.renlebex.player.TOGGLE";
    public static final String ACTION_NEXT   = "com.renlebex.player.NEXT";
    public static final String ACTION_PREV   = "com.renlebex.player.PREV";
    public static final String ACTION_STOP   = "com.renlebex.player.STOP";
    public static final String ACTION_UPDATE = "com.renlebex.player.UPDATE";

    private MediaSession mediaSession;
    private PowerManager.WakeLock wakeLock;
    private String curTitle = "Black Hole Player";
    private String curArtist = "Ready";
    private boolean curPlaying = false;

    /**
     * API 26 and above go through NotificationHelper.startService; older versions use plain
     * startService.
     */
    public static void start(Context ctx) {
        Intent i = new Intent(ctx.getApplicationContext(), PlaybackService.class);
        if (Build.VERSION.SDK_INT >= 26) NotificationHelper.startService(ctx.getApplicationContext(), i);
        else ctx.getApplicationContext().startService(i);
    }

    public static void updateState(Context ctx, String title, String artist, boolean playing) {
        Intent i = new Intent(ctx.getApplicationContext(), PlaybackService.class);
        i.setAction(ACTION_UPDATE);
        // Null title and artist are replaced here, and onStartCommand checks them again.
        i.putExtra("title", title != null ? title : "Black Hole Player");
        i.putExtra("artist", artist != null ? artist : "");
        i.putExtra("playing", playing);
        try {
            if (Build.VERSION.SDK_INT >= 26) NotificationHelper.startService(ctx.getApplicationContext(), i);
            else ctx.getApplicationContext().startService(i);
        } catch (Throwable ignored){}
    }

    /**
     * Uses plain startService on every version. If the service isn't running, this creates it, so
     * onCreate runs first and the stop follows at once.
     */
    public static void stopPlayback(Context ctx) {
        try {
            Intent i = new Intent(ctx.getApplicationContext(), PlaybackService.class);
            i.setAction(ACTION_STOP);
            ctx.getApplicationContext().startService(i);
        } catch (Throwable ignored){}
    }

    public static void showAccessAlert(Context ctx, String title, String message) {
        try {
            Context app = ctx.getApplicationContext();
            NotificationManager nm = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= 26) {
                // Runs on every alert; creating a channel that already exists doesn't fail.
                nm.createNotificationChannel(NotificationHelper.createAlertChannel());
            }
            Intent open = new Intent(app, LauncherActivity.class);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 10 keeps this PendingIntent apart from the code-0 one the playback
            // notification uses for the same activity.
            PendingIntent pi = PendingIntent.getActivity(app, 10, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                ? NotificationHelper.createAlertBuilder(app)
                : new Notification.Builder(app);
            b.setContentTitle(title != null ? title : "Black Hole Access")
                .setContentText(message != null ? message : "")
                .setStyle(new Notification.BigTextStyle().bigText(message != null ? message : ""))
                .setSmallIcon(2131492864)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentIntent(pi);
            // Any failure anywhere in building or posting the alert is swallowed.
            nm.notify(ALERT_NOTIF_ID, b.build());
        } catch (Throwable ignored) {}
    }

    @Override public void onCreate() {
        super.onCreate();
        createChannel();
        // The session must exist before buildNotification, which reads its token for MediaStyle.
        mediaSession = new MediaSession(this, "BlackHoleMediaSession");
        mediaSession.setCallback(new MediaCallback());
        mediaSession.setActive(true);
        syncSession();
        Notification n = buildNotification();
        // API 29 and above go through ForegroundServiceHelper; older versions call startForeground
        // directly.
        if (Build.VERSION.SDK_INT >= 29) ForegroundServiceHelper.startForeground(this, n);
        else startForeground(NOTIF_ID, n);
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BlackHole:AudioWakeLock");
                // Not reference-counted, so repeated acquire calls on each playing update don't
                // stack, and one release frees it. It is acquired here before any state arrives
                // and held until the first paused update.
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
        } catch (Throwable ignored){}
    }

    /**
     * Binding is not supported.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a sticky restart, or an intent with no action just keeps the
        // service running.
        if (intent == null || intent.getAction() == null) return START_STICKY;
        String action = intent.getAction();
        if (ACTION_PREV.equals(action))        LauncherActivity.dispatchMediaAction("prev");
        else if (ACTION_TOGGLE.equals(action)) LauncherActivity.dispatchMediaAction("toggle");
        else if (ACTION_NEXT.equals(action))   LauncherActivity.dispatchMediaAction("next");
        else if (ACTION_STOP.equals(action)) {
            curPlaying = false;
            curTitle = "Black Hole Player";
            curArtist = "Stopped";
            syncSession();
            // Passing true also removes the notification. START_NOT_STICKY keeps the system from
            // recreating the service after this stop.
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        } else if (ACTION_UPDATE.equals(action)) {
            curTitle  = intent.getStringExtra("title");
            // An empty title falls back to the default. An empty artist is kept, and
            // buildNotification shows the default text in its place.
            if (curTitle == null || curTitle.isEmpty()) curTitle = "Black Hole Player";
            curArtist = intent.getStringExtra("artist");
            if (curArtist == null) curArtist = "";
            curPlaying = intent.getBooleanExtra("playing", false);
            if (wakeLock != null) { if (curPlaying) wakeLock.acquire(); else if (wakeLock.isHeld()) wakeLock.release(); }
            syncSession();
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Reposted under NOTIF_ID so the buttons and text reflect the new state.
            if (nm != null) nm.notify(NOTIF_ID, buildNotification());
        }
        return START_STICKY;
    }

    @Override public void onDestroy() {
        // Each release step has its own try, so a failure in one still lets the other run.
        try { if (mediaSession != null) { mediaSession.setActive(false); mediaSession.release(); } } catch (Throwable ignored){}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable ignored){}
        super.onDestroy();
    }

    private void syncSession() {
        if (mediaSession == null) return;
        // Position is reported as 0 at normal speed. Only the playing/paused state and the
        // advertised actions change.
        int state = curPlaying ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        mediaSession.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS)
            .setState(state, 0L, 1f).build());
        mediaSession.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, curTitle)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, curArtist).build());
    }

    /**
     * Each button targets this service with its own action, and the codes 1–3 keep the three
     * PendingIntents separate.
     */
    private PendingIntent actionIntent(String action, int code) {
        Intent i = new Intent(this, PlaybackService.class);
        i.setAction(action);
        return PendingIntent.getService(this, code, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, LauncherActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
            ? NotificationHelper.createPlaybackBuilder(this)
            : new Notification.Builder(this);
        // The toggle shows pause while playing and play while paused.
        int playRes = curPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
        String playTitle = curPlaying ? "Pause" : "Play";
        Notification.Action prev   = new Notification.Action.Builder(android.R.drawable.ic_media_previous, "Previous", actionIntent(ACTION_PREV, 1)).build();
        Notification.Action toggle = new Notification.Action.Builder(playRes, playTitle, actionIntent(ACTION_TOGGLE, 2)).build();
        Notification.Action next   = new Notification.Action.Builder(android.R.drawable.ic_media_next, "Next", actionIntent(ACTION_NEXT, 3)).build();
        Notification.MediaStyle style = new Notification.MediaStyle()
            .setMediaSession(mediaSession.getSessionToken())
            .setShowActionsInCompactView(0, 1, 2);
        return b.setContentTitle(curTitle)
            .setContentText(curArtist.isEmpty() ? "Black Hole Player" : curArtist)
            .setSmallIcon(2131492864)
            .setOngoing(curPlaying)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setContentIntent(openPi)
            .addAction(prev).addAction(toggle).addAction(next)
            .setStyle(style).build();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Badge and sound are set before the channel is registered, since these channel
            // settings can't be changed by the app afterwards. Below API 26, no channel is
            // created.
            NotificationChannel ch = NotificationHelper.createPlaybackChannel();
            NotificationHelper.hideBadge(ch);
            NotificationHelper.silenceChannel(ch);
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }
}
