/*
 * Base class for the app's Robolectric tests: each test starts on a fresh, resumed AppActivity,
 * with main-thread work drained and NativeHalf.calls emptied.
 */
package com.elmevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does (AppApplication from the manifest, then AppActivity). */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedApp {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startApp() {
        // The list is static, so without this an earlier test's entries would still be there.
        NativeHalf.calls.clear();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /** Runs what the app posted to the main thread. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity that from asked Android to start, once the main thread has run. */
    protected static Intent nextStarted(Activity from) {
        idle();
        // This call removes the intent it returns, so each call gives the next intent, or null
        // once none is left.
        return shadowOf(from).getNextStartedActivity();
    }
}
