/*
 * Extends the Qt application startup so that, after Qt's own setup, the Facebook SDK is
 * initialised and app activation is logged, but only when the package name matches the one tested.
 */
package com.elmevo;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import org.qtproject.qt5.android.bindings.QtApplication;

public class AppApplication extends QtApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        if(getApplicationContext().getPackageName().equals("com.elmevo.lungo"))
        {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this);
        }
    }
}
