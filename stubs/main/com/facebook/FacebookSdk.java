// Stand-in for the Facebook SDK, which needs a registered app id and calls Facebook's servers.
// It only remembers that it was initialised, for AppEventsLogger.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static Context applicationContext;

    public static void sdkInitialize(Context context) {
        // Only keeps the context; the SDK also loads the app id.
        applicationContext = context.getApplicationContext();
    }

    public static boolean isInitialized() {
        return applicationContext != null;
    }
}
