/*
 * Connects native code to in-app billing through one static IabHelper. The public entry points,
 * called from native code, check static flags and post the real work to mHandler, so init must run
 * first, and initInAppBilling must report success before listing, restoring, purchasing or
 * consuming. Listeners built in init turn each billing result into an error code plus a JSON
 * string. Every outcome reaches native code through the native* methods, always via runOnUiThread.
 * mInventory is filled by the last successful inventory query and extended by each purchase;
 * purchase and consume both depend on it.
 */
package com.elmevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.elmevo.billing.Base64;
import com.elmevo.billing.IabHelper;
import com.elmevo.billing.IabResult;
import com.elmevo.billing.Inventory;
import com.elmevo.billing.Purchase;
import com.elmevo.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppBillingNativeHelper {

    private static IabHelper mHelper = null;
    private static Activity mActivity = null;
    private static boolean mInAppBillingInitSuccess = false;
    private static Handler mHandler = null;
    /**
     * mRequestingList and mRequestingRestore share one inventory listener, and the one that is set
     * decides how its result is reported, so the request methods allow only one of them at a time.
     */
    private static boolean mRequestingList = false;
    private static boolean mRequestingRestore = false;
    /**
     * Blocks a second setup from being posted while one is pending; it is cleared when setup
     * reports back or throws.
     */
    private static boolean mRequestingSetup = false;
    private static Inventory mInventory = null;
    private static int REQUEST_CODE = 12345;
    /**
     * Sent as the developer payload with every purchase and compared again in
     * verifyDeveloperPayload, so a purchase carrying any other payload is reported as failed.
     */
    private static String mBillingPayload="EBPurchase";

    /**
     * Result codes handed to native callbacks; raw billing response codes, 10000 and 20000 are
     * passed through as well.
     */
    private static final int kEBStoreSuccess = 0;
    private static final int kEBStoreError = 1;
    private static final int kEBStoreErrorUserCancel = 5;
    private static final int kEBStoreErrorNoHistory = 10;
    private static final int kEBStoreErrorRestore = 20;
    private static final int kEBErrorAlreadyPurchased = 30;

    private static boolean mDebug = false;
    private static String mDebugLogTag = "[EBLib]";

    // Called when a purchase flow finishes
    private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;

    // Called when consumption is complete
    private static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = null;

    // Listener that's called when we finish querying the items and subscriptions we own
    private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null;

    /**
     * Resets every flag and drops any earlier helper, so calling it again starts from scratch. new
     * Handler() binds to the calling thread's Looper, and all posted billing calls run on that
     * thread.
     */
    public static void init(Activity activity, boolean debug, String logTag)
    {
        mDebug = debug;
        mDebugLogTag = logTag;
        mActivity = activity;
        mHandler = new Handler();
        mHelper = null;
        mInAppBillingInitSuccess = false;
        mRequestingList = false;
        mRequestingRestore = false;
        mRequestingSetup = false;
        // Called when a purchase flow finishes
        mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                AppActivity.printDebug("> Purchase finished: " + result + ", purchase: " + info);

                if (result.isFailure()) {
                    if(result.getResponse() == 1) {

                    }
                    // Response 1 is reported as kEBStoreErrorUserCancel (5) and 7 as
                    // kEBErrorAlreadyPurchased (30); any other code passes through unchanged, for
                    // example 6 stays 6.
                    int errorcode = result.getResponse();
                    if (errorcode == 1) {
                        errorcode = kEBStoreErrorUserCancel;
                    } else if (errorcode == 7) {
                        errorcode = kEBErrorAlreadyPurchased;
                    }

                    onProductPurchased(errorcode, result.getMessage(),false, "");
                    return;
                }
                // A purchase that succeeded at the store but carries a different payload is
                // reported with error 10000 and no data.
                if (!verifyDeveloperPayload(info)) {
                    onProductPurchased(10000, "FailVerifyPayload", false, "");
                    return;
                }
                AppActivity.printDebug("> Purchase successful.");
                // The SKU details come from mInventory, so a successful product list query must
                // have run first. addPurchase then records the purchase so a later consumeProduct
                // can find it.
                SkuDetails ski = mInventory.getSkuDetails(info.getSku());
                JSONObject productData = createProductData(ski,info);
                mInventory.addPurchase(info);
                onProductPurchased(kEBStoreSuccess, "",false, productData.toString());
            }
        };

        // Called when consumption is complete
        mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                AppActivity.printDebug("> Consume finished: " + result + ", purchase: " + purchase);
                if (result.isFailure()) {
                    int errorcode = result.getResponse();
                    if (errorcode == 1) {
                        errorcode = kEBStoreErrorUserCancel;
                    } else if (errorcode == 7) {
                        errorcode = kEBErrorAlreadyPurchased;
                    }
                    // The purchase may be missing on failure, so the product id falls back to an
                    // empty string instead of aborting the callback.
                    String productID = "";
                    try {
                        productID = purchase.getSku();
                    } catch (Exception e) {};
                    // Consume failures use the same code mapping as purchase failures.
                    onProductConsumed(errorcode,result.getMessage(),productID);
                }
                else {
                    onProductConsumed(kEBStoreSuccess,"",purchase.getSku());
                    AppActivity.printLog("> Consumed successful.");
                }
            }

        };
        // Listener that's called when we finish querying the items and subscriptions we own
        mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                AppActivity.printDebug("> Query inventory finished.");
                if (result.isFailure()) {
                    // A failed restore reports only kEBStoreError and drops the billing message,
                    // while a failed list passes the raw response code and message.
                    if(mRequestingRestore) {
                        mRequestingRestore = false;
                        onCompleteRestored(kEBStoreError,"");
                    } else {
                        mRequestingList = false;
                        onStoreKitProductItems(result.getResponse(),result.getMessage(),"");
                    }
                }
                else
                {
                    // Stored after every successful query, list or restore, replacing the earlier
                    // inventory that purchase and consume read.
                    mInventory = inventory;
                    AppActivity.printDebug("> Query inventory was successful.");
                    if(mRequestingRestore)
                    {
                        mRequestingRestore = false;
                        // Each owned product is sent separately as a purchase with restore set to
                        // true, before the single completion callback.
                        List<String> skuKeys = inventory.getAllOwnedSkus();
                        for (int i=0; i<skuKeys.size(); i++) {
                            SkuDetails ski = inventory.getSkuDetails(skuKeys.get(i));
                            boolean bPurchased = inventory.hasPurchase(skuKeys.get(i));
                            Purchase purchase = null;
                            if(bPurchased) {
                                purchase = inventory.getPurchase(ski.getSku());
                            }
                            JSONObject productData = createProductData(ski,purchase);
                            AppActivity.printDebug("> mRequestingRestore finished: purchase: "+productData.toString());
                            onProductPurchased(kEBStoreSuccess, "",true, productData.toString());
                        }
                        // An empty owned list gives kEBStoreErrorNoHistory (10) rather than
                        // success.
                        if(skuKeys.size() == 0)
                            onCompleteRestored(kEBStoreErrorNoHistory,"");
                        else
                            onCompleteRestored(kEBStoreSuccess,"");
                    } else {
                        mRequestingList = false;
                        AppActivity.printDebug("> product list completed: " +inventory.getAllSkus().size());
                        try {
                            JSONObject jsonData  = new JSONObject();
                            JSONArray  jsonArray = new JSONArray();

                            // Every queried product is included, owned or not; the result looks
                            // like {"data":[{...},{...}]}, with purchase fields present only for
                            // owned ones.
                            List<String> skuKeys = inventory.getAllSkus();
                            for (int i=0; i<skuKeys.size(); i++) {
                                SkuDetails ski = inventory.getSkuDetails(skuKeys.get(i));
                                boolean bPurchased = inventory.hasPurchase(skuKeys.get(i));
                                Purchase purchase = null;
                                if(bPurchased) {
                                    purchase = inventory.getPurchase(ski.getSku());
                                }
                                JSONObject productData = createProductData(ski,purchase)  ;
                                jsonArray.put(productData);
                                AppActivity.printDebug("> mRequestingList finished: purchase: "+productData.toString());

                            }
                            jsonData.put("data", jsonArray);
                            String data = jsonData.toString();
                            onStoreKitProductItems(kEBStoreSuccess, "", data);
                        } catch (Exception e) {
                            // Any failure while building the JSON is reported as error 20000 with
                            // empty data.
                            onStoreKitProductItems(20000, "JSONData error", "");
                        }
                    }
                }
            }
        };
        AppActivity.printDebug("> ############ InAppBillingHelper Init ###############");
    }
    /**
     * Flattens the SKU details and an optional purchase into one JSON object whose keys are read
     * by the native side; if anything throws, it returns null.
     */
    public static JSONObject createProductData(SkuDetails ski, Purchase purchase) {
        JSONObject productData=null;
        try {
            productData = new JSONObject();
            productData.put("type", ski.getType());
            productData.put("productid", ski.getSku());
            productData.put("title", ski.getTitle());
            productData.put("desc", ski.getDescription());
            productData.put("price", ski.getPrice());
            productData.put("currency", ski.getPriceCurrencyCode());
            String pricenumber = "0";
            try {
                // Micros are converted to units: 2000000 gives "2" and 1990000 gives "1.99"; an
                // unparsable value leaves "0".
                long tempnumber = Long.parseLong(ski.getPriceAmountMicros());
                if(tempnumber % 1000000 == 0)
                    pricenumber = Long.toString(tempnumber / 1000000);
                else
                    pricenumber = Double.toString(tempnumber / 1000000.0);
            } catch (Exception e) {
            }
            productData.put("price_number",pricenumber);

            if(purchase == null) {
                productData.put("purchased", false);
            } else {
                productData.put("purchased", true);
                productData.put("purchase_time", Long.toString(purchase.getPurchaseTime()));
                productData.put("purchase_orderid", purchase.getOrderId());
                productData.put("purchase_packagename",purchase.getPackageName());
                productData.put("purchase_token", purchase.getToken());
                productData.put("purchase_signature", purchase.getSignature());
                // The raw purchase JSON is web-safe Base64 encoded, so it travels as a single
                // string field.
                String purchasedata = Base64.encodeWebSafe(purchase.getOriginalJson().getBytes(),true);
                productData.put("purchase_data", purchasedata);
                productData.put("purchase_playload",purchase.getDeveloperPayload());
            }

        } catch (Exception e) {
            e.printStackTrace();
            productData = null;
        }
        return productData;
    }
    /**
     * The host activity must forward its results here so mHelper can claim those belonging to a
     * purchase flow; when there is no helper, or it declines, nothing happens.
     */
    static public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the billing helper; nothing else to do here
        }
        else {
            AppActivity.printDebug("> onActivityResult handled by IABUtil.");
        }
    }

    /**
     * Always returns false; the real outcome arrives later through onSetupFinished. A call made
     * while setup is pending is ignored.
     */
    static public boolean initInAppBilling(final String appPublicKey) {
        AppActivity.printDebug("> %%%%%%%%%%%%%% initInAppBilling %%%%%%%%%%%%%%%%");
        boolean result = false;
        if(!mRequestingSetup) {
            mRequestingSetup = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    _initInAppBilling(appPublicKey);
                }
            });
        }
        return result;
    }

    static public void _initInAppBilling(final String appPublicKey) {
        // initialise in-app billing helper.

        try {
            AppActivity.printDebug("> Creating IAB helper.");
            mHelper = new IabHelper(mActivity, appPublicKey);
            mHelper.enableDebugLogging(mDebug,mDebugLogTag);
            AppActivity.printDebug("> Start setup IAB helper");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // Cleared before anything else, so a failed setup can be retried by calling
                    // initInAppBilling again.
                    mRequestingSetup = false;
                    AppActivity.printDebug("> Creating IAB helper.");
                    if (!result.isSuccess()) {
                        mInAppBillingInitSuccess = false;
                        // Oh noes, there was a problem:
                        onSetupFinished(result.getResponse(),result.getMessage());
                    }
                    else {
                        // This flag gates listing, restoring, purchasing and consuming.
                        mInAppBillingInitSuccess = true;
                        onSetupFinished(kEBStoreSuccess,"");
                    }
                }
            });
        } catch (Exception e) {
            // An exception while creating the helper or starting setup is reported as 10000
            // "InitError", and the flag is cleared so setup can be tried again.
            mRequestingSetup = false;
            onSetupFinished(10000,"InitError");
        }
    }

    // Dispose of the billing helper.
    static public void closeInAppBilling() {
        try {
            AppActivity.printDebug("> Destroying InAppBilling Helper.");
            if (mHelper != null) mHelper.dispose();
            // With mHelper null, onActivityResult ignores later results.
            mHelper = null;
        } catch (Exception e) {
        }
    }
    static public boolean requestProductList(String idlist) {
        boolean result = false;
        // Refused with false until setup has succeeded, and while a list or restore is still
        // pending.
        if(mInAppBillingInitSuccess && !mRequestingList && !mRequestingRestore) {
            mRequestingList = true;
            try {
                final List<String> productIdList = new ArrayList<String>();
                // The ids are split on commas with no trimming, so "a, b" gives "a" and " b".
                String[] templist = idlist.split(",");
                for(int i=0;i<templist.length;i++){
                    productIdList.add(templist[i]);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _requestProductList(productIdList);
                    }
                });
                result = true;
            } catch (Exception e) {

            }
        }
        return result;
    }

    /**
     * Runs on mHandler's thread; the shared listener reports a product list or a restore depending
     * on which flag the caller set.
     */
    static public void _requestProductList(final List<String> idlist)
    {
        mHelper.queryInventoryAsync(true, idlist, mGotInventoryListener);
    }

    static public boolean restorePurchase() {
        boolean result = false;
        if( mInAppBillingInitSuccess && !mRequestingList && !mRequestingRestore) {
            // The flag is set before posting, so the shared listener takes the restore branch. No
            // id list is passed, and the owned products are read from the result.
            mRequestingRestore = true;
            try {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        _requestProductList(null);
                    }
                });
                result = true;
            } catch (Exception e) {
                mRequestingRestore = false;
            }
        }
        return result;
    }
    static public boolean purchaseProduct(final String productID) {
        boolean result = false;
        // Only setup success is checked, not pending list or restore requests. A true result means
        // the purchase was posted; its outcome arrives through onProductPurchased.
        if(mInAppBillingInitSuccess) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    _purchaseProduct(productID);
                }
            });
            result = true;
        }
        return result;
    }

    static public boolean consumeProduct(final String productid) {
        boolean result = false;
        if(mInAppBillingInitSuccess) {
            Purchase purchase = null;
            try {
                // The purchase is looked up on the calling thread. If it is missing, or no
                // inventory exists yet, the method returns false and no callback follows.
                purchase = mInventory.getPurchase(productid);
                if(purchase == null) {
                    AppActivity.printLog("> Can't consume. product is not purchased "+productid);
                    return result;
                }
            } catch (Exception e) {
                AppActivity.printLog("> Can't consume. product is not purchased "+productid);
                e.printStackTrace();
                return result;
            }
            final Purchase sendpurchase = purchase;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    _consumeProduct(sendpurchase);
                }
            });
            result = true;
        }
        return result;
    }

    static public void _purchaseProduct(final String productID)
    {
        // The fixed REQUEST_CODE and mBillingPayload go with every purchase; the payload is
        // checked again when the purchase finishes.
        mHelper.launchPurchaseFlow(mActivity, productID, REQUEST_CODE,
                mPurchaseFinishedListener, mBillingPayload);
    }

    static public void _consumeProduct(final Purchase purchase)
    {
        // Consumption runs asynchronously; its outcome is reported through
        // mConsumeFinishedListener and onProductConsumed.
        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }


    /**
     * Verifies the developer payload of a purchase.
     */
    public static boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return mBillingPayload.equals(payload);
    }

    /**
     * The arguments are copied into final locals for the Runnable, so the native callback runs on
     * the UI thread whichever thread reported the result; the other on* methods below follow the
     * same pattern.
     */
    public static void onProductPurchased(int error, String errormesg, boolean restore,String purchaseData) {
        final int  _error = error;
        final String _errormesg = errormesg;
        final boolean _restore = restore;
        final String _purchaseData = purchaseData;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeOnProductPurchased(_error,_errormesg,_restore,_purchaseData);
            }
        });
    }
    public static void onStoreKitProductItems(int error, String errmesg, String data) {
        final int _error = error;
        final String _errmesg = errmesg;
        final String _data = data;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeOnStoreKitProductItems(_error,_errmesg,_data);
            }
        });
    }
    public static void onCompleteRestored(int error, String errormesg) {
        final int _error = error;
        final String _errormesg = errormesg;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeOnRestored(_error,_errormesg);
            }
        });
    }
    public static void onProductConsumed(int error, String errormesg, String productID) {
        final int _error = error;
        final String _errormesg = errormesg;
        final String _productID = productID;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeOnProductConsumed(_error,_errormesg,_productID);
            }
        });
    }
    public static void onSetupFinished(int error, String errormessage) {
        final int _error = error;
        final String _errormessage = errormessage;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeOnSetupFinished(_error,_errormessage);
            }
        });

    }
    /**
     * These are implemented in native code and must be registered before the first billing
     * callback is delivered.
     */
    static public native void nativeOnProductConsumed(int error, String errormesg, String productID);
    static public native void nativeOnProductPurchased(int error, String errormesg,boolean restore, String data);
    static public native void nativeOnRestored(int error, String errormesg);
    static public native void nativeOnStoreKitProductItems(int error, String errmesg, String data);
    static public native void nativeOnSetupFinished(int error, String errormessage);
}
