/*
 * Parses the purchase JSON once on construction, throwing JSONException when it is malformed, and
 * reads each field from the parsed object on demand; the raw JSON and signature are kept as given.
 * Absent fields come back as empty strings or 0. The token falls back from "token" to
 * "purchaseToken", so a purchase with neither has an empty token.
 */
package com.elmevo.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store gives it: its JSON and the store's signature of that JSON.
 */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getOrderId() { return mJson.optString("orderId"); }
    public String getPackageName() { return mJson.optString("packageName"); }
    public String getSku() { return mJson.optString("productId"); }
    public long getPurchaseTime() { return mJson.optLong("purchaseTime"); }
    public String getDeveloperPayload() { return mJson.optString("developerPayload"); }
    public String getToken() { return mJson.optString("token", mJson.optString("purchaseToken")); }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
