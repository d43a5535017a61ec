// Stand-in for the Facebook SDK's app events (see FacebookSdk). Activations and deactivations are
// kept here in order, each with the class of the context that reported it, instead of being sent.
package com.facebook.appevents;

import android.content.Context;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger {
    public static final List<String> events = new ArrayList<>();

    public static void activateApp(Context context) {
        log("activate", context);
    }

    public static void deactivateApp(Context context) {
        log("deactivate", context);
    }

    private static void log(String event, Context context) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized");
        }
        events.add(event + " " + context.getClass().getSimpleName());
    }
}
