package com.android.vending.billing;

import android.os.Bundle;

/**
 * The calls that IabHelper makes to the Myket app's in-app billing service. Bundles carry the
 * response code under "RESPONSE_CODE".
 */
interface IInAppBillingService {
    int isBillingSupported(int apiVersion, String packageName, String type);

    /** skusBundle holds the SKUs under "ITEM_ID_LIST"; the reply holds "DETAILS_LIST". */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, in Bundle skusBundle);

    /** The reply holds "BUY_INTENT", a PendingIntent that opens the purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    /** The reply holds "INAPP_PURCHASE_DATA_LIST" and "INAPP_DATA_SIGNATURE_LIST". */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
