/*
 * Wraps the store's BillingService for one app. startSetup first checks that some service answers
 * the bind action, then binds. Once connected, it asks for billing v3 support before setting the
 * flag that every later call checks; when that flag is unset, calls answer IABHELPER_NOT_SET_UP.
 * Inventory queries and consumption call the service synchronously on the caller's thread and only
 * post the listener call to the main looper. A purchase spans two calls: launchPurchaseFlow stores
 * a request code and listener, and the host activity must then pass its activity result to
 * handleActivityResult.
 */
package com.elmevo.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Talks to the store's in-app billing service (API version 3) for one app: setup, inventory
 * queries, the purchase flow and consumption. Each listener is called on the main thread.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_NOT_SET_UP = -1009;

    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so posted listener calls run after the query or consume method has
     * returned, even though the service call has already finished.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mDebugTag = "IabHelper";
    /**
     * Becomes true only after a successful support check in onServiceConnected; a disconnect or
     * dispose clears it.
     */
    private boolean mSetupDone = false;
    private ServiceConnection mServiceConn = null;
    /**
     * Meaningful only while mPurchaseListener is set; handleActivityResult compares incoming
     * request codes against it.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener = null;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept, so the service binding is not tied to the activity
        // that created the helper.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent serviceIntent = new Intent(BillingService.BIND_ACTION);
        serviceIntent.setPackage(BillingService.PACKAGE_NAME);
        // With no matching service a bind could never connect, so the listener is answered at once
        // with code 3 and mServiceConn stays null, leaving dispose nothing to unbind.
        if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                int response = BillingService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                // A non-zero answer goes to the listener and leaves setup not done, while the
                // service stays bound until dispose.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                    return;
                }
                mSetupDone = true;
                logDebug("Setup successful.");
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls fail with IABHELPER_NOT_SET_UP until onServiceConnected runs again
                // and repeats the support check.
                mSetupDone = false;
            }
        };
        mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        // Starts as success and is replaced when setup is missing or parsing fails; the listener
        // gets inv either way, which may then be empty or hold only the entries parsed before the
        // error.
        IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        final Inventory inv = new Inventory();
        if (!mSetupDone) {
            result = new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
        } else try {
            for (String json : BillingService.getPurchases(ITEM_TYPE_INAPP)) {
                // Purchases read from getPurchases carry an empty signature.
                inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, json, ""));
            }
            if (querySkuDetails) {
                // getAllOwnedSkus returns a new list, so adding to it leaves the inventory alone;
                // owned [coins] plus moreSkus [coins, gems] asks for details of [coins, gems].
                List<String> skus = inv.getAllOwnedSkus();
                if (moreSkus != null) {
                    for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
                }
                for (String json : BillingService.getSkuDetails(ITEM_TYPE_INAPP, skus)) {
                    inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
                }
            }
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        final IabResult finalResult = result;
        mHandler.post(new Runnable() {
            public void run() {
                listener.onQueryInventoryFinished(finalResult, inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."), null);
            return;
        }
        // One-element array through which getBuyIntent hands back its response code; it is read
        // only when no intent comes back.
        int[] response = new int[1];
        Intent buyIntent = BillingService.getBuyIntent(act, mContext.getPackageName(), sku, ITEM_TYPE_INAPP,
                extraData, response);
        if (buyIntent == null) {
            listener.onIabPurchaseFinished(new IabResult(response[0], "Unable to buy item"), null);
            return;
        }
        logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
        // Stored only once a buy intent exists, so a failed launch leaves any earlier pending
        // purchase as it was.
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        act.startActivityForResult(buyIntent, requestCode);
    }

    /** Takes the purchase screen's result; false when the result is not the purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false leaves results of other requests, or ones arriving with no purchase
        // pending, to the caller.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result with the same code is not
        // answered twice.
        mPurchaseListener = null;

        // Missing data or a missing RESPONSE_CODE extra counts as a user cancel: a RESULT_CANCELED
        // with null data reports code 1, message "Problem purchasing item. (response: 1)".
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : data.getIntExtra(BillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            logDebug("Purchase failed. Result code: " + resultCode + ", response: " + response);
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
            return true;
        }
        Purchase purchase;
        // Missing purchase data and malformed JSON are both reported as IABHELPER_BAD_RESPONSE
        // through the combined catch.
        try {
            purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(BillingService.INAPP_PURCHASE_DATA),
                    data.getStringExtra(BillingService.INAPP_DATA_SIGNATURE));
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The consume runs synchronously here; without setup the service is skipped and -1009 is
        // reported, but purchase is still dereferenced for its sku when the reply runs, so it must
        // not be null.
        final int response = mSetupDone
                ? BillingService.consumePurchase(3, mContext.getPackageName(), purchase.getToken())
                : IABHELPER_NOT_SET_UP;
        mHandler.post(new Runnable() {
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Successful consume of sku " + purchase.getSku()
                        : "Error consuming sku " + purchase.getSku()));
            }
        });
    }

    private void logDebug(String msg) {
        // Logs only after enableDebugLogging(true, tag), under the tag given there.
        if (mDebugLog) Log.d(mDebugTag, msg);
    }
}
