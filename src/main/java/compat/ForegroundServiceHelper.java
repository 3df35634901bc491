/*
 * Puts a service into the foreground under the playback notification id with the media-playback
 * service type. That three-argument startForeground form exists from API 29.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

import com.renlebex.player.PlaybackService;

public final class ForegroundServiceHelper {
    private ForegroundServiceHelper() {}

    // Starts the playback notification as a media-playback foreground service (API 29+).
    public static void startForeground(Service service, Notification notification) {
        service.startForeground(PlaybackService.NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    }
}
