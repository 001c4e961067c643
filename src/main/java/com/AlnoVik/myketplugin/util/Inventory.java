/*
 * Two HashMaps keyed by SKU hold item details and purchases. Adding an entry for a SKU already
 * present replaces the old one, and looking up an absent SKU gives null. getAllPurchases returns a
 * new list in no fixed order, so changing that list leaves the maps unchanged.
 */
package com.AlnoVik.myketplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Item details and owned purchases, each keyed by SKU.
 */
public class Inventory {
	private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails> ();
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase> ();

	public SkuDetails getSkuDetails (String sku) {
		return mSkuMap.get (sku);
	}

	public Purchase getPurchase (String sku) {
		return mPurchaseMap.get (sku);
	}

	public List<Purchase> getAllPurchases () {
		return new ArrayList<Purchase> (mPurchaseMap.values ());
	}

	protected void addSkuDetails (SkuDetails details) {
		mSkuMap.put (details.getSku (), details);
	}

	protected void addPurchase (Purchase purchase) {
		mPurchaseMap.put (purchase.getSku (), purchase);
	}
}
