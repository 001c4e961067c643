package ir.mservices.market;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the Myket app's purchase screen, which a buy intent opens. It answers unpaid: the
 * user cancels (RESPONSE_CODE 1). Only after a test's own BillingService.payWith does it answer
 * paid, with the purchase JSON and its signature.
 */
public class PurchaseScreen extends Activity {
    static final int RESULT_USER_CANCELED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BillingService store = BillingService.current;
        Intent result = new Intent();
        if (store == null || store.payingKey == null) {
            result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
            setResult(RESULT_CANCELED, result);
        } else {
            try {
                String[] purchase = store.addOwnedPurchase(getIntent().getStringExtra("sku"),
                        getIntent().getStringExtra("developerPayload"), store.payingKey);
                result.putExtra("RESPONSE_CODE", BillingService.RESULT_OK)
                        .putExtra("INAPP_PURCHASE_DATA", purchase[0])
                        .putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
                setResult(RESULT_OK, result);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        finish();
    }
}
