/*
 * Robolectric tests that drive InAppBillingNativeHelper against BillingService, whose static store
 * state is reset and given two products before each test, then installed so setup can bind.
 * Outcomes are read from NativeHalf, which records each native callback by name with its
 * arguments; last gives the newest. A purchase goes through a real PurchaseActivity built from the
 * intent the app started, and its result is delivered back to the app's activity.
 */
package com.elmevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class BillingTest extends StartedApp {
    /**
     * The billing service component that installStore registers and one test removes again.
     */
    private static final ComponentName STORE =
            new ComponentName(BillingService.PACKAGE_NAME, BillingService.class.getName());

    /** Installs the store app with its billing service, as a device with Google Play has it. */
    static void installStore() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The intent filter for BIND_ACTION is what lets startSetup's service query find the
        // store; addServiceIfNotPresent keeps repeated installs from adding it twice.
        shadowOf(pm).addServiceIfNotPresent(STORE);
        shadowOf(pm).addIntentFilterForService(STORE, new IntentFilter(BillingService.BIND_ACTION));
    }

    @Before
    public void setUpStore() {
        BillingService.reset();
        // Prices are in micros: 1000000 is expected as price_number "1" and 1500000 as "1.5".
        BillingService.addProduct("coins", "inapp", "Coins", "100 coins", "$1.00", 1000000, "USD");
        BillingService.addProduct("gems", "inapp", "Gems", "10 gems", "$1.50", 1500000, "USD");
        installStore();
        InAppBillingNativeHelper.initInAppBilling("public-key");
        idle();
    }

    /** Buys through the store's purchase screen and hands its answer back to AppActivity. */
    private void buy(String sku) {
        assertTrue(InAppBillingNativeHelper.purchaseProduct(sku));
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // The purchase screen is built from the app's own intent and run through setup, so its
        // result code and data are what the store chose for that sku.
        ShadowActivity store = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, screen.intent).setup().get());
        shadowOf(activity).receiveResult(screen.intent, store.getResultCode(), store.getResultIntent());
        idle();
    }

    @Test
    public void setupSucceedsWithTheStoreAndFailsWithout() {
        assertArrayEquals(new Object[] { 0, "" }, NativeHalf.last("nativeOnSetupFinished"));

        shadowOf(activity.getPackageManager()).removeService(STORE);
        InAppBillingNativeHelper.initInAppBilling("public-key");
        idle();
        // Without the service, the next setup must report a non-zero code instead of (0, "").
        assertNotEquals(0, NativeHalf.last("nativeOnSetupFinished")[0]);
    }

    @Test
    public void productList() throws Exception {
        assertTrue(InAppBillingNativeHelper.requestProductList("coins,gems"));
        // Asked before idle(), while the first request is still pending.
        assertFalse("a second request while one runs", InAppBillingNativeHelper.requestProductList("coins"));
        idle();
        Object[] items = NativeHalf.last("nativeOnStoreKitProductItems");
        assertEquals(0, items[0]);
        // The third argument is JSON whose "data" array keeps the requested order, coins then
        // gems.
        JSONArray data = new JSONObject((String) items[2]).getJSONArray("data");
        assertEquals(2, data.length());
        assertEquals("coins", data.getJSONObject(0).getString("productid"));
        assertEquals("1", data.getJSONObject(0).getString("price_number"));
        assertEquals("1.5", data.getJSONObject(1).getString("price_number"));
        assertFalse(data.getJSONObject(1).getBoolean("purchased"));
    }

    @Test
    public void unpaidPurchaseIsCancelled() {
        InAppBillingNativeHelper.requestProductList("coins");
        idle();
        buy("coins");
        // Without markPaid the screen answers as a failure; the message comes from
        // handleActivityResult's failure branch with response 1 and IabResult's suffix.
        assertArrayEquals(new Object[] { 5, "Problem purchasing item. (response: 1)", false, "" },
                NativeHalf.last("nativeOnProductPurchased"));
    }

    @Test
    public void paidPurchaseRestoresAndConsumes() throws Exception {
        InAppBillingNativeHelper.requestProductList("coins,gems");
        idle();
        // markPaid lets the purchase screen report success for coins.
        BillingService.markPaid("coins");
        buy("coins");
        Object[] bought = NativeHalf.last("nativeOnProductPurchased");
        assertEquals(0, bought[0]);
        JSONObject product = new JSONObject((String) bought[3]);
        assertTrue(product.getBoolean("purchased"));
        assertEquals("EBPurchase", product.getString("purchase_playload"));
        assertEquals("com.elmevo.lungo", product.getString("purchase_packagename"));

        // Cleared so last() sees only the restore's callbacks.
        NativeHalf.calls.clear();
        assertTrue(InAppBillingNativeHelper.restorePurchase());
        idle();
        Object[] restored = NativeHalf.last("nativeOnProductPurchased");
        assertEquals(true, restored[2]);
        assertEquals("coins", new JSONObject((String) restored[3]).getString("productid"));
        assertArrayEquals(new Object[] { 0, "" }, NativeHalf.last("nativeOnRestored"));

        assertTrue(InAppBillingNativeHelper.consumeProduct("coins"));
        idle();
        assertArrayEquals(new Object[] { 0, "", "coins" }, NativeHalf.last("nativeOnProductConsumed"));

        InAppBillingNativeHelper.restorePurchase();
        idle();
        // Once consumed, coins is no longer owned: restore reports a different code, and consuming
        // it again is refused at once with false.
        assertArrayEquals("nothing owned", new Object[] { 10, "" }, NativeHalf.last("nativeOnRestored"));
        assertFalse("consuming what is not owned", InAppBillingNativeHelper.consumeProduct("coins"));
    }
}
