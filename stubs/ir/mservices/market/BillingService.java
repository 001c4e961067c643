package ir.mservices.market;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Myket app's in-app billing service, the binder that the Android host hands to
 * whoever binds "ir.mservices.market.InAppBillingService.BIND". It sells the products that its
 * caller lists and supports "inapp" items. Nothing is owned and nothing is paid for unless a test's
 * own call says so (addOwnedPurchase, payWith).
 */
public class BillingService extends IInAppBillingService.Stub {
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_NOT_OWNED = 8;
    /** The service made last: the purchase screen records paid purchases with it. */
    static BillingService current;

    private final Context context;
    private final Map<String, String> products = new LinkedHashMap<String, String>();
    /** Owned purchases by token, each {purchase JSON, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    PrivateKey payingKey;

    public BillingService(Context context) {
        this.context = context;
        current = this;
    }

    public synchronized void addProduct(String sku, String title, String price) throws JSONException {
        products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price).toString());
    }

    /** A test's own call: the purchase screen answers paid, signing with the given key. */
    public void payWith(PrivateKey key) {
        payingKey = key;
    }

    /** Records sku as bought and owned; returns {purchase JSON, its SHA1withRSA signature}. */
    public synchronized String[] addOwnedPurchase(String sku, String developerPayload, PrivateKey key)
            throws JSONException, GeneralSecurityException {
        String token = UUID.randomUUID().toString();
        // The purchase JSON here holds only productId, purchaseToken and developerPayload; the
        // Myket app's purchases also carry fields such as orderId and purchaseTime.
        String json = new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("developerPayload", developerPayload).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        String[] purchase = {json, Base64.getEncoder().encodeToString(signer.sign())};
        owned.put(token, purchase);
        return purchase;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (products.containsKey(sku))
                details.add(products.get(sku));
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("DETAILS_LIST", details);
        return reply;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!products.containsKey(sku))
            return response(RESULT_ITEM_UNAVAILABLE);
        Intent screen = new Intent(context, PurchaseScreen.class)
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle reply = response(RESULT_OK);
        reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return reply;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle reply = response(RESULT_OK);
        reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return reply;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private static Bundle response(int code) {
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", code);
        return reply;
    }
}
