/*
 * Robolectric tests of AppActivity's static entry points on an app that StartedApp has already
 * started, using its activity, controller, idle, startApp and nextStarted. The ad, analytics,
 * remote config and app events classes used here expose public static fields, which the tests set
 * before a call and read afterwards. Calls that hand work to the main looper are followed by
 * idle() before their outcome is checked.
 */
package com.elmevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.WindowManager;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

public class AppTest extends StartedApp {

    @Test
    public void startKeepsScreenOnInPortraitWithAdsAndClosesBillingOnDestroy() {
        // Checks what starting alone did: the application class, the keep-screen-on window flag,
        // portrait orientation and the ad app id already passed to MobileAds.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppApplication);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("ca-app-pub-0000000000000000~0000000000", MobileAds.appId);

        // installStore registers the billing service so the helper's bind finds it; exactly one
        // connection must be bound after setup, and the same one unbound when the activity is
        // destroyed.
        BillingTest.installStore();
        InAppBillingNativeHelper.initInAppBilling("key");
        idle();
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        controller.pause().stop().destroy();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void appAndDeviceInfo() {
        assertEquals("1.0", AppActivity.getAppVersion());
        assertTrue(AppActivity.getOSName().startsWith("Android "));
        assertEquals(android.os.Build.MODEL, AppActivity.getDeviceName());
        // ANDROID_ID is written first so the device id the app reads back is known.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        assertEquals("device-1", AppActivity.getDeviceID());
        assertTrue(AppActivity.getDCIMDirectory().endsWith("/DCIM"));
    }

    @Test
    public void remoteConfigValuesFromTheServerAfterStart() {
        // The values are on the server before startApp, and the getters are expected to reflect
        // them; the map is cleared afterwards so no other test sees them.
        FirebaseRemoteConfig.server.put("store_data_url", "https://store");
        FirebaseRemoteConfig.server.put("store_data_version", "7");
        FirebaseRemoteConfig.server.put("test_store_data_url", "https://test-store");
        FirebaseRemoteConfig.server.put("test_store_data_version", "8");
        FirebaseRemoteConfig.server.put("notice_data", "notice");
        FirebaseRemoteConfig.server.put("test_notice_data", "test notice");
        FirebaseRemoteConfig.server.put("test_device_uid_list", "a,b");
        startApp();
        FirebaseRemoteConfig.server.clear();

        assertEquals("https://store", AppActivity.getStoreUrl());
        assertEquals("7", AppActivity.getStoreDataVersion());
        assertEquals("https://test-store", AppActivity.getTestStoreUrl());
        assertEquals("8", AppActivity.getTestStoreDataVersion());
        assertEquals("notice", AppActivity.getNoticeData());
        assertEquals("test notice", AppActivity.getTestNoticeData());
        assertEquals("a,b", AppActivity.getTestDeviceUIDList());
    }

    @Test
    public void analyticsEvents() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        // Cleared so the two events this test sends sit at indexes 0 and 1; the asset event is
        // expected to be named "a_" plus its id, with the name as a parameter.
        analytics.events.clear();
        AppActivity.addEvent("open", "home");
        AppActivity.addEventForAsset("42", "cup");
        idle();
        assertEquals(2, analytics.events.size());
        assertEquals("open", analytics.events.get(0).first);
        assertEquals("home", analytics.events.get(0).second.getString("info"));
        assertEquals("a_42", analytics.events.get(1).first);
        assertEquals("cup", analytics.events.get(1).second.getString("name"));
    }

    @Test
    public void openLinks() {
        AppActivity.openConditionUrl("fb://page/1,https://www.facebook.com/x");
        assertEquals("fb://page/1", nextStarted(activity).getDataString());
        AppActivity.openConditionUrl("https://example.com/a");
        assertEquals("https://example.com/a", nextStarted(activity).getDataString());

        AppActivity.gotoReview("com.elmevo.lungo");
        assertEquals("market://details?id=com.elmevo.lungo", nextStarted(activity).getDataString());
        AppActivity.gotoInstagram("someone");
        Intent instagram = nextStarted(activity);
        assertEquals("http://instagram.com/_u/someone", instagram.getDataString());
        assertEquals("com.instagram.android", instagram.getPackage());
        AppActivity.gotoFacebook("123", "page");
        assertEquals("fb://page/123", nextStarted(activity).getDataString());
    }

    @Test
    public void mail() {
        AppActivity.openMail("mailto:a@b.c");
        assertEquals("mailto:a@b.c", nextStarted(activity).getDataString());

        AppActivity.openMail("a@b.c,d@e.f", "", "title", "body");
        // The started intent carries the mail intent in EXTRA_INTENT; the recipient list is split
        // on commas, and an empty cc leaves out EXTRA_CC.
        Intent send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList("a@b.c", "d@e.f"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertFalse(send.hasExtra(Intent.EXTRA_CC));
        assertEquals("title", send.getStringExtra(Intent.EXTRA_SUBJECT));

        AppActivity.openMail("a@b.c", "c@d.e", "title", "body");
        send = nextStarted(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("c@d.e", send.getStringArrayExtra(Intent.EXTRA_CC)[0]);
    }

    @Test
    public void interstitialLoadsShowsAndReloads() {
        // Counters are reset and fill is off, so the first loads fail.
        InterstitialAd.loads = 0;
        InterstitialAd.shows = 0;
        MobileAds.fill = false;
        AppActivity.showInterstitial();
        idle();
        assertEquals(1, InterstitialAd.loads);
        AppActivity.showInterstitial();
        idle();
        // Trace: with no fill, calls one and two each load and fail (loads 1, then 2; shows 0).
        // With fill, call three loads (3) and call four shows (shows 1), and closing that ad loads
        // again (4).
        assertEquals("a failed load lets the next call retry", 2, InterstitialAd.loads);
        assertEquals(0, InterstitialAd.shows);

        MobileAds.fill = true;
        AppActivity.showInterstitial();
        idle();
        assertEquals("the first show loads", 3, InterstitialAd.loads);
        AppActivity.showInterstitial();
        idle();
        assertEquals(1, InterstitialAd.shows);
        assertEquals("closing reloads", 4, InterstitialAd.loads);
    }

    @Test
    public void appEventsOnStartResumeAndPause() {
        // The last two events after start are the application's activation and then the
        // activity's; pausing adds the activity's deactivation.
        assertEquals(Arrays.asList("activate AppApplication", "activate AppActivity"), AppEventsLogger.events.subList(AppEventsLogger.events.size() - 2, AppEventsLogger.events.size()));
        controller.pause();
        assertEquals("deactivate AppActivity", AppEventsLogger.events.get(AppEventsLogger.events.size() - 1));
    }
}
