package com.renlebex.player;

import app.platform.DeviceAuthClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * Starts the app under Robolectric (Android's host here) and keeps it up: Robolectric builds
 * Application and LauncherActivity as Android does, the backend setting is pointed at -Dbackend,
 * the bridge config (port and token) is printed, and the engine serves for -Dseconds seconds.
 * Run it as the README says: mvn -q test -Dtest=AppHost -Dbackend=http://127.0.0.1:PORT/ -Dseconds=120
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(DeviceAuthClient.PREFS, 0).edit()
            .putString(DeviceAuthClient.KEY_BACKEND_URL, System.getProperty("backend", DeviceAuthClient.DEFAULT_BACKEND_URL)).commit();
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        System.out.println("bridge config: " + LauncherActivity.getBridgeConfigJson(activity));
        System.out.flush();
        Thread.sleep(Long.parseLong(System.getProperty("seconds", "60")) * 1000L);
    }
}
