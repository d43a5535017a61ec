// Stand-in for Google Play's in-app billing service, which can't be had here. It sells from a
// catalogue that a test or a run gives it (addProduct) and answers unpaid: its purchase screen
// (PurchaseActivity) comes back cancelled and nothing is owned. Only a test's own call to markPaid
// lets one purchase of that product go through; the purchase is then owned until consumed.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingService {
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE_NAME = "com.android.vending";

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private static int orders = 0;

    public static synchronized void addProduct(String sku, String type, String title, String description,
                                               String price, long priceMicros, String currency) {
        try {
            catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("description", description).put("price", price)
                    .put("price_amount_micros", priceMicros).put("price_currency_code", currency));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For a test only: the next purchase of sku is paid. */
    public static synchronized void markPaid(String sku) {
        paid.add(sku);
    }

    public static synchronized void reset() {
        catalogue.clear();
        paid.clear();
        owned.clear();
    }

    public static int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only version 3 in-app billing is supported here; Play also answers OK for subscriptions
        // and for later versions.
        return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * Returns the JSON strings as a list, where Play returns a Bundle with the response code and
     * the details under DETAILS_LIST.
     */
    public static synchronized List<String> getSkuDetails(String type, List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject item = catalogue.get(sku);
            if (item != null && type.equals(item.optString("type"))) details.add(item.toString());
        }
        return details;
    }

    public static synchronized List<String> getPurchases(String type) {
        List<String> purchases = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            if (type.equals(catalogue.get(purchase.optString("productId")).optString("type"))) {
                purchases.add(purchase.toString());
            }
        }
        return purchases;
    }

    /** The intent of the purchase screen, or null with the reason in response[0]. */
    public static synchronized Intent getBuyIntent(Context context, String packageName, String sku, String type,
                                                   String developerPayload, int[] response) {
        // The result is an Intent with the code in response[0], where Play returns a Bundle
        // holding the code and a PendingIntent under BUY_INTENT.
        JSONObject item = catalogue.get(sku);
        if (item == null || !type.equals(item.optString("type"))) {
            response[0] = RESULT_ITEM_UNAVAILABLE;
            return null;
        }
        if (owned.containsKey(sku)) {
            response[0] = RESULT_ITEM_ALREADY_OWNED;
            return null;
        }
        response[0] = RESULT_OK;
        return new Intent(context, PurchaseActivity.class).putExtra("packageName", packageName)
                .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
    }

    /** What the purchase screen answers: the purchase JSON when paid, else null (cancelled). */
    static synchronized String purchase(String packageName, String sku, String developerPayload) {
        if (!paid.remove(sku)) return null;
        try {
            long time = System.currentTimeMillis();
            JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + (++orders))
                    .put("packageName", packageName).put("productId", sku).put("purchaseTime", time)
                    .put("purchaseState", 0).put("developerPayload", developerPayload)
                    .put("purchaseToken", sku + "." + time + "." + orders);
            owned.put(sku, purchase);
            return purchase.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
