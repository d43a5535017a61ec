/*
 * Bridges a Facebook Messenger pick request to the main app and sends the chosen content back. A
 * PICK intent is parsed for the compose and reply flags and the thread token, then AppActivity is
 * started; any other launch finishes at once. A later intent flagged call_by_lungo carries a uri
 * string, which is wrapped in an ACTION_SEND reply aimed at the Messenger package, together with
 * the stored thread token, and returned as this activity's result.
 */
package com.elmevo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.messenger.MessengerUtils;

public class FBActivity extends Activity {

    private static final int PROTOCOL_VERSION = 20150314;
    private static final String EXTRA_PROTOCOL_VERSION = "com.facebook.orca.extra.PROTOCOL_VERSION";
    private static final String YOUR_APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static final String EXTRA_APP_ID = "com.facebook.orca.extra.APPLICATION_ID";
    private static final String EXTRA_THREAD_TOKEN = "com.facebook.orca.extra.THREAD_TOKEN";
    private static final String EXTRA_IS_COMPOSE = "com.facebook.orca.extra.IS_COMPOSE";
    private static final String EXTRA_IS_REPLY = "com.facebook.orca.extra.IS_REPLY";

    private boolean isCompose = false;
    private boolean isReply = false;
    private String threadToken = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // parseFacebookMessengerIntent returns false for every action except PICK, so those
        // launches close without starting AppActivity.
        if(parseFacebookMessengerIntent(getIntent())) {
            startLungoActivity();
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // Only intents flagged call_by_lungo produce a reply; any other new intent is ignored
            // and the activity stays open.
            boolean calllungo = intent.getBooleanExtra("call_by_lungo", false );
            if(calllungo) {
                String uridata = intent.getStringExtra("uri");
                returnToFacebookMessenger(uridata);
            }
        } catch (Exception e) {
            // Any exception while building the reply, such as a missing uri, ends the exchange
            // with RESULT_CANCELED instead.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public boolean parseFacebookMessengerIntent(Intent intent) {
        boolean startapp = false;
        String intentAction = intent.getAction();
        // Handle the intent initiated from Facebook Messenger.
        if ("android.intent.action.PICK".equals(intentAction)) {
            MessengerUtils.getMessengerThreadParamsForIntent(intent);
            Bundle appLinksBundle = intent.getBundleExtra("al_applink_data");
            // Without app-link data the flags keep their defaults, but startapp is still set to
            // true, so AppActivity is launched anyway.
            if (appLinksBundle != null) {
                Bundle extras = appLinksBundle.getBundle("extras");
                isCompose = extras.getBoolean(EXTRA_IS_COMPOSE, false);
                isReply = extras.getBoolean(EXTRA_IS_REPLY, false);
                threadToken = extras.getString(EXTRA_THREAD_TOKEN);
            }
            startapp = true;
        }
        return startapp;
    }

    public void returnToFacebookMessenger(String uridata) {
        String mimeType = "image/*";
        Uri uri = Uri.parse(uridata);
        Log.i("[elmevo]",">>> URI: " +uri.toString());
        Intent returnToMessengerIntent = new Intent(Intent.ACTION_SEND);
        returnToMessengerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        returnToMessengerIntent.setDataAndType(uri, mimeType);
        returnToMessengerIntent.setPackage("com.facebook.orca");

        returnToMessengerIntent.putExtra(EXTRA_PROTOCOL_VERSION, PROTOCOL_VERSION);
        returnToMessengerIntent.putExtra(EXTRA_APP_ID, YOUR_APP_ID);
        returnToMessengerIntent.putExtra(EXTRA_THREAD_TOKEN, threadToken);
        setResult(RESULT_OK, returnToMessengerIntent);
        finish();
    }
    public void startLungoActivity() {
        try {
            Intent newintent = new Intent(this,AppActivity.class);
            // The fb_messenger extra tells AppActivity it was opened from a Messenger pick
            // request.
            newintent.putExtra("fb_messenger", true);
            startActivity(newintent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
