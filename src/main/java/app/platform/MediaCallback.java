/*
 * Forwards media-session transport callbacks to LauncherActivity.dispatchMediaAction as plain
 * string actions: play and pause both send "toggle", and the two skip callbacks send "next" or
 * "prev".
 */
package app.platform;

import android.media.session.MediaSession;

import com.renlebex.player.LauncherActivity;

public final class MediaCallback extends MediaSession.Callback {

    @Override
    public void onPlay() {
        LauncherActivity.dispatchMediaAction("toggle");
    }

    @Override
    public void onPause() {
        LauncherActivity.dispatchMediaAction("toggle");
    }

    @Override
    public void onSkipToNext() {
        LauncherActivity.dispatchMediaAction("next");
    }

    @Override
    public void onSkipToPrevious() {
        LauncherActivity.dispatchMediaAction("prev");
    }
}
