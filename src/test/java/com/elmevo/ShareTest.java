/*
 * Robolectric checks of image sharing. Each test runs on the app that StartedApp started, with a
 * three-byte share_image.jpg written to the app's files directory beforehand. A share toward
 * Instagram must open the chooser when no app takes image sends, and must target Instagram's
 * package once the shadow package manager has such an app. The Messenger reply path is driven
 * across two controllers, with each intent handed on through newIntent. Any other launch of
 * FBActivity must simply finish.
 */
package com.elmevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class ShareTest extends StartedApp {
    /**
     * FileProvider builds its uris from the authority, then the root's name, then the path under
     * that root. This value therefore expects the app's provider authority and a root named files
     * that maps to getFilesDir. Changing either on the app side breaks both share tests.
     */
    private static final String SHARED_URI = "content://com.elmevo.lungo.fileprovider/files/share_image.jpg";

    @Before
    public void writeSharedImage() throws Exception {
        // FileProvider keeps each authority's roots for the process; each test has new directories.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), "share_image.jpg"))) {
            out.write(new byte[] { 1, 2, 3 });
        }
    }

    @Test
    public void shareToAnInstalledAppOrThroughTheChooser() throws Exception {
        String src = new File(activity.getFilesDir(), "share_image.jpg").getPath();
        AppActivity.shareImage("instagram", src);
        assertEquals("no app installed", Intent.ACTION_CHOOSER, nextStarted(activity).getAction());
        assertArrayEquals(new Object[] { 0, "" }, NativeHalf.last("nativeOnPhotoShared"));

        ComponentName instagram = new ComponentName("com.instagram.android", "com.instagram.share.Share");
        IntentFilter images = new IntentFilter(Intent.ACTION_SEND);
        // Without CATEGORY_DEFAULT the filter would not match, because an implicit intent passed
        // to startActivity always carries that category.
        images.addCategory(Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        // The component must be registered before a filter is added, because
        // addIntentFilterForActivity throws NameNotFoundException for an unknown one.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(instagram);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(instagram, images);
        AppActivity.shareImage("instagram", src);
        Intent send = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
        assertEquals(Uri.parse(SHARED_URI), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void messengerRoundTrip() {
        // These mirror the app-link data that Messenger sends: al_applink_data holding an extras
        // bundle. This is the path that MessengerUtils.getMessengerThreadParamsForIntent reads.
        Bundle extras = new Bundle();
        extras.putString("com.facebook.orca.extra.THREAD_TOKEN", "thread-1");
        extras.putBoolean("com.facebook.orca.extra.IS_REPLY", true);
        Bundle appLink = new Bundle();
        appLink.putBundle("extras", extras);
        ActivityController<FBActivity> fb = Robolectric.buildActivity(FBActivity.class,
                new Intent(Intent.ACTION_PICK).putExtra("al_applink_data", appLink)).setup();

        Intent launch = nextStarted(fb.get());
        assertTrue(launch.getBooleanExtra("fb_messenger", false));
        // The launch goes to the AppActivity that StartedApp already built, not to a second
        // instance.
        controller.newIntent(launch);

        AppActivity.shareImage("fb_messenger", "");
        Intent back = nextStarted(activity);
        assertEquals(FBActivity.class.getName(), back.getComponent().getClassName());
        fb.newIntent(back);

        ShadowActivity messenger = shadowOf(fb.get());
        assertTrue(fb.get().isFinishing());
        assertEquals(Activity.RESULT_OK, messenger.getResultCode());
        Intent result = messenger.getResultIntent();
        assertEquals("com.facebook.orca", result.getPackage());
        assertEquals(SHARED_URI, result.getDataString());
        assertEquals(20150314, result.getIntExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 0));
        assertEquals("thread-1", result.getStringExtra("com.facebook.orca.extra.THREAD_TOKEN"));

        // No Messenger activity is registered in the shadow package manager. The stub's
        // resolveActivity therefore finds none and falls back to the store view intent checked
        // here.
        AppActivity.shareImage("fb_messenger", "");
        assertEquals("without a new Messenger launch, MessengerUtils shares",
                "market://details?id=com.facebook.orca", nextStarted(activity).getDataString());
    }

    @Test
    public void otherIntentsFinishFBActivity() {
        FBActivity fb = Robolectric.buildActivity(FBActivity.class, new Intent(Intent.ACTION_VIEW)).setup().get();
        assertTrue(fb.isFinishing());
        assertNull(nextStarted(fb));
    }
}
