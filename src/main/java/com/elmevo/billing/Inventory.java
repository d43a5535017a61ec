/*
 * Collects one query's results in two maps keyed by sku, filled by IabHelper as it parses the
 * store's answers; a second entry with the same sku replaces the first. Being LinkedHashMaps, they
 * give the sku lists in insertion order, each as a fresh list the caller may change.
 */
package com.elmevo.billing;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The product details and the owned purchases that one inventory query found, by sku.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public SkuDetails getSkuDetails(String sku) { return mSkuMap.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
    public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
    public List<String> getAllSkus() { return new ArrayList<>(mSkuMap.keySet()); }
    public List<String> getAllOwnedSkus() { return new ArrayList<>(mPurchaseMap.keySet()); }

    void addSkuDetails(SkuDetails d) { mSkuMap.put(d.getSku(), d); }
    public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
