// Stand-in for the Facebook SDK's Messenger module (see FacebookSdk). It talks to the Messenger
// app on the device by intents, as the module does: shareToMessenger hands the image to an
// installed Messenger, else opens Messenger's store page.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MessengerUtils {
    public static final String PACKAGE_NAME = "com.facebook.orca";

    /** The thread parameters of a launch from Messenger, or null when Messenger sent none. */
    public static Bundle getMessengerThreadParamsForIntent(Intent intent) {
        Bundle appLinkData = intent.getBundleExtra("al_applink_data");
        // Returns the raw extras Bundle, where the SDK returns a MessengerThreadParams built from
        // it.
        return appLinkData == null ? null : appLinkData.getBundle("extras");
    }

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setPackage(PACKAGE_NAME);
        share.setType(params.mimeType);
        share.putExtra(Intent.EXTRA_STREAM, params.uri);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (share.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(share, requestCode);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME)));
        }
    }
}
