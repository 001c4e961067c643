/*
 * Robolectric tests of a purchase from start to end. MyketBridge.PurchaseItem asks Unity's
 * activity to start the proxy; the proxy starts the store's purchase screen. The screen's result
 * goes back to the proxy, and the bridge then reports to Unity. The tests check cancellation, the
 * rule of one purchase at a time, signature checks before caching, unknown SKUs, and closing the
 * proxy by broadcast.
 */
package com.AlnoVik.myketplugin;

import static com.AlnoVik.myketplugin.BillingHost.finishPurchase;
import static com.AlnoVik.myketplugin.BillingHost.openPurchaseScreen;
import static com.AlnoVik.myketplugin.BillingHost.reply;
import static com.AlnoVik.myketplugin.BillingHost.startProxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import ir.mservices.market.BillingService;
import ir.mservices.market.PurchaseScreen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;

@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    private Activity activity;
    private BillingService store;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        BillingHost.resetBridge();
        store = BillingHost.installStore(RuntimeEnvironment.getApplication(), "gem", "Gem", "1000");
        keys = BillingHost.newKeyPair();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The bridge starts the proxy from this activity, so startProxy can find the intent on its
        // queue.
        UnityPlayer.currentActivity = activity;
        MyketBridge.Init(activity, BillingHost.publicKey(keys), false, false);
        reply("OnInitializationSuccess");
    }

    @Test
    public void unpaidPurchaseIsReportedCancelledAndOnlyOneRunsAtATime() throws Exception {
        MyketBridge.PurchaseItem("gem", "payload");
        // The second call comes while the first purchase is still running.
        MyketBridge.PurchaseItem("gem", "payload");
        ActivityController<UnityProxyActivity> proxy = startProxy(activity);
        PurchaseScreen screen = openPurchaseScreen(proxy.get());
        // The next queued start is the purchase screen, not a second proxy, so the second call
        // started nothing.
        assertEquals("the second call started no proxy", PurchaseScreen.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // payWith was never called, so the screen returns its cancelled result.
        finishPurchase(proxy, screen);
        JSONObject report = new JSONObject(reply("OnPurchaseItem"));
        assertEquals(1, report.getInt("responseCode"));
        assertEquals(Activity.RESULT_CANCELED, report.getInt("resultCode"));
        assertFalse(report.getBoolean("verificationResult"));

        // After the first purchase finishes, a new call starts a proxy again.
        MyketBridge.PurchaseItem("gem", "payload");
        assertEquals(UnityProxyActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidPurchaseIsCachedOnlyWhenItsSignatureVerifies() throws Exception {
        // With this key set, the screen returns paid purchase data signed by the private key
        // matching the bridge's public key.
        store.payWith(keys.getPrivate());
        MyketBridge.PurchaseItem("gem", "payload");
        ActivityController<UnityProxyActivity> proxy = startProxy(activity);
        PurchaseScreen screen = openPurchaseScreen(proxy.get());
        Intent result = shadowOf(screen).getResultIntent();
        // The JSON is changed after signing, so the signature no longer matches.
        result.putExtra("INAPP_PURCHASE_DATA", result.getStringExtra("INAPP_PURCHASE_DATA").replace("payload", "changed"));
        finishPurchase(proxy, screen);
        assertFalse(new JSONObject(reply("OnPurchaseItem")).getBoolean("verificationResult"));
        // The failed verification left the cache empty.
        assertTrue(MyketBridge.GetInventory().getAllPurchases().isEmpty());

        MyketBridge.PurchaseItem("gem", "payload");
        proxy = startProxy(activity);
        finishPurchase(proxy, openPurchaseScreen(proxy.get()));
        JSONObject report = new JSONObject(reply("OnPurchaseItem"));
        assertTrue(report.getBoolean("verificationResult"));
        assertEquals(Activity.RESULT_OK, report.getInt("resultCode"));
        String token = new JSONObject(report.getString("purchaseData")).getString("purchaseToken");
        // Only a verified purchase is cached, which lets ConsumePurchase find its token next.
        assertEquals(token, MyketBridge.GetInventory().getPurchase("gem").getToken());
        MyketBridge.ConsumePurchase(token);
        assertEquals("0", reply("OnConsumePurchase"));
    }

    @Test
    public void purchaseOfAnUnlistedSkuEndsAtOnceWithTheDefaultReport() throws Exception {
        MyketBridge.PurchaseItem("unknown", "payload");
        ActivityController<UnityProxyActivity> proxy = startProxy(activity);
        // For a SKU the store does not sell, the proxy finishes during create without opening a
        // screen.
        assertTrue(proxy.get().isFinishing());
        proxy.destroy();
        JSONObject report = new JSONObject(reply("OnPurchaseItem"));
        // The default report has response code -1 and empty purchase data.
        assertEquals(-1, report.getInt("responseCode"));
        assertEquals("", report.getString("purchaseData"));
    }

    @Test
    public void finishBroadcastClosesARunningProxy() throws Exception {
        MyketBridge.PurchaseItem("gem", "payload");
        ActivityController<UnityProxyActivity> proxy = startProxy(activity);
        // The broadcast is delivered on the main looper, which the next line runs.
        activity.sendBroadcast(new Intent(UnityProxyActivity.ACTION_FINISH));
        ShadowLooper.idleMainLooper();
        assertTrue(proxy.get().isFinishing());
        proxy.destroy();
        // A proxy closed this way also sends the default report with code -1.
        assertEquals(-1, new JSONObject(reply("OnPurchaseItem")).getInt("responseCode"));
    }
}
