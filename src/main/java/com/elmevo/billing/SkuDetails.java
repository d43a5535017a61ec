/*
 * Parses a product's JSON on construction, throwing JSONException when malformed, and reads fields
 * on demand, returning absent ones as empty strings. The type falls back to the item type passed
 * in, and the micros amount stays a string, such as "1500000" for a $1.50 price.
 */
package com.elmevo.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store gives them in JSON.
 */
public class SkuDetails {
    private final String mItemType;
    private final JSONObject mJson;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = new JSONObject(jsonSkuDetails);
    }

    public String getSku() { return mJson.optString("productId"); }
    public String getType() { return mJson.optString("type", mItemType); }
    public String getPrice() { return mJson.optString("price"); }
    public String getPriceAmountMicros() { return mJson.optString("price_amount_micros"); }
    public String getPriceCurrencyCode() { return mJson.optString("price_currency_code"); }
    public String getTitle() { return mJson.optString("title"); }
    public String getDescription() { return mJson.optString("description"); }
}
