/*
 * Defines the callback contract through which media events are delivered to a listener.
 */
package app.callback;

import media.MediaEvent;

public interface PlayerCallback {
    void onEvent(MediaEvent event);
}
