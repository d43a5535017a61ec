/*
 * Starts AppActivity through create, start and resume, then drains the main looper so that work
 * posted at startup has run. It prints the Application class and what AppActivity's static getters
 * report, then tears the activity down.
 */
package com.elmevo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches the app as Android does (AppApplication from the manifest, then AppActivity
 * through its lifecycle), prints what native code reads at start, and shuts the app down.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ActivityController<AppActivity> app = Robolectric.buildActivity(AppActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("App version: " + AppActivity.getAppVersion());
        System.out.println("OS: " + AppActivity.getOSName());
        System.out.println("Device: " + AppActivity.getDeviceName());
        // Pause, stop and destroy run in Android's order, so each teardown callback runs as it
        // would when the system ends the activity.
        app.pause().stop().destroy();
        System.out.println("Shut down.");
    }
}
