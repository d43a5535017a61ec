// Stand-in for Google Play's purchase screen (see BillingService). It answers at once: the
// purchase data when a test marked the product paid, else cancelled by the user.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String purchase = BillingService.purchase(request.getStringExtra("packageName"),
                request.getStringExtra("productId"), request.getStringExtra("developerPayload"));
        Intent answer = new Intent();
        if (purchase == null) {
            answer.putExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, answer);
        } else {
            answer.putExtra(BillingService.RESPONSE_CODE, BillingService.RESULT_OK);
            answer.putExtra(BillingService.INAPP_PURCHASE_DATA, purchase);
            // Empty here, where Play sends a signature of the purchase data.
            answer.putExtra(BillingService.INAPP_DATA_SIGNATURE, "");
            setResult(RESULT_OK, answer);
        }
        finish();
    }
}
