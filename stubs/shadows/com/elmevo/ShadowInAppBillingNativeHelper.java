// Part of the native half's stand-in (see NativeHalf): InAppBillingNativeHelper's native callbacks.
package com.elmevo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InAppBillingNativeHelper.class)
public class ShadowInAppBillingNativeHelper {
    /**
     * These callbacks only record their name and arguments in NativeHalf.calls; the native billing
     * code is not run.
     */
    @Implementation
    protected static void nativeOnProductConsumed(int error, String errormesg, String productID) {
        NativeHalf.receive("nativeOnProductConsumed", error, errormesg, productID);
    }

    @Implementation
    protected static void nativeOnProductPurchased(int error, String errormesg, boolean restore, String data) {
        NativeHalf.receive("nativeOnProductPurchased", error, errormesg, restore, data);
    }

    @Implementation
    protected static void nativeOnRestored(int error, String errormesg) {
        NativeHalf.receive("nativeOnRestored", error, errormesg);
    }

    @Implementation
    protected static void nativeOnStoreKitProductItems(int error, String errmesg, String data) {
        NativeHalf.receive("nativeOnStoreKitProductItems", error, errmesg, data);
    }

    @Implementation
    protected static void nativeOnSetupFinished(int error, String errormessage) {
        NativeHalf.receive("nativeOnSetupFinished", error, errormessage);
    }
}
