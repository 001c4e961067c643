/*
 * Subclass of Inventory whose overrides only call the superclass. They widen addSkuDetails and
 * addPurchase from protected to public, so code outside the util package can fill this cache.
 */
package com.AlnoVik.myketplugin;

import com.AlnoVik.myketplugin.util.Inventory;
import com.AlnoVik.myketplugin.util.Purchase;
import com.AlnoVik.myketplugin.util.SkuDetails;

/**
 * The bridge's own cache, which the bridge and the proxy activity fill as results come in.
 */
public class BetterInventory extends Inventory {
	@Override
	public void addSkuDetails (SkuDetails details) {
		super.addSkuDetails (details);
	}

	@Override
	public void addPurchase (Purchase purchase) {
		super.addPurchase (purchase);
	}
}
