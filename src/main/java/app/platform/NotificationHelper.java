/*
 * API 26+ helpers for the shell: notification channels and builders, the foreground service start
 * and the WebView's safe-browsing switch.
 */
package app.platform;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;

import com.renlebex.player.PlaybackService;

public final class NotificationHelper {
   private NotificationHelper() {}

   /**
    * WebSettings.setSafeBrowsingEnabled exists from API 26. That is why the call is kept among
    * these helpers.
    */
   public static void disableSafeBrowsing(WebSettings settings) {
      settings.setSafeBrowsingEnabled(false);
   }

   public static void startService(Context context, Intent intent) {
      // On Android, a service started this way must call startForeground soon after it starts, or
      // the system stops the app.
      context.startForegroundService(intent);
   }

   public static NotificationChannel createAlertChannel() {
      // Alerts use high importance, so they can sound and pop up. The playback channel below uses
      // low importance, so its frequent updates stay quiet. A channel has no effect until it is
      // passed to NotificationManager.createNotificationChannel.
      return new NotificationChannel(PlaybackService.ALERT_CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_HIGH);
   }

   public static Notification.Builder createAlertBuilder(Context context) {
      return new Notification.Builder(context, PlaybackService.ALERT_CHANNEL_ID);
   }

   public static NotificationChannel createPlaybackChannel() {
      return new NotificationChannel(PlaybackService.CHANNEL_ID, "Playback", NotificationManager.IMPORTANCE_LOW);
   }

   public static Notification.Builder createPlaybackBuilder(Context context) {
      return new Notification.Builder(context, PlaybackService.CHANNEL_ID);
   }

   public static void hideBadge(NotificationChannel channel) {
      // The channel must be changed before it is registered. Once Android has created a channel,
      // the app can no longer change its user-facing settings.
      channel.setShowBadge(false);
   }

   public static void silenceChannel(NotificationChannel channel) {
      // A null Uri with null attributes turns off the channel's sound.
      channel.setSound(null, null);
      channel.enableVibration(false);
   }
}
