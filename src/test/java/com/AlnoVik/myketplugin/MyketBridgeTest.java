/*
 * Robolectric tests of MyketBridge's calls that Unity drives. Each test resets the bridge's static
 * state first, calls the bridge, then reads the message Unity receives through BillingHost.reply.
 * Store installation is per test, so a test can show the behaviour both before and after a billing
 * service exists.
 */
package com.AlnoVik.myketplugin;

import static com.AlnoVik.myketplugin.BillingHost.installStore;
import static com.AlnoVik.myketplugin.BillingHost.newKeyPair;
import static com.AlnoVik.myketplugin.BillingHost.publicKey;
import static com.AlnoVik.myketplugin.BillingHost.reply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import ir.mservices.market.BillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;

@RunWith(RobolectricTestRunner.class)
public class MyketBridgeTest {
    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Reset comes first because the bridge's static fields would otherwise carry a helper and
        // cache over from the previous test.
        BillingHost.resetBridge();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void initFailsWithoutTheStoreAndSucceedsOnceItIsInstalled() throws Exception {
        // No store is installed yet, so setup fails with IabHelper's unavailable code 3. With both
        // flags true, a toast ending in that code is shown as well.
        MyketBridge.Init(activity, "key", true, true);
        assertEquals("3", reply("OnInitializationFailure"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("\n3"));

        // Installing the store afterwards shows that a later Init binds again instead of keeping
        // the failure.
        installStore(app);
        MyketBridge.Init(activity, "key", false, false);
        assertEquals("0", reply("OnInitializationSuccess"));
        assertTrue(MyketBridge.IsInitialized());
    }

    @Test
    public void getItemDetailsAnswersListedSkusWithTheirVerifiedPurchases() throws Exception {
        // Called before any Init, so the bridge answers with an error text instead of JSON.
        MyketBridge.GetItemDetails("gem");
        assertEquals("Error NotInitialized", reply("OnGetItemDetails"));

        KeyPair keys = newKeyPair();
        BillingService store = installStore(app, "gem", "Gem", "1000", "coin", "Coin", "500");
        store.addOwnedPurchase("coin", "p", keys.getPrivate());
        // gem's purchase is signed with a fresh key, so it fails verification under the key passed
        // to Init.
        store.addOwnedPurchase("gem", "p", newKeyPair().getPrivate());
        MyketBridge.Init(activity, publicKey(keys), false, false);
        reply("OnInitializationSuccess");
        // unknown is not sold, so only two items come back; gem comes first and coin second,
        // following the order of the request.
        MyketBridge.GetItemDetails("gem", "coin", "unknown");

        JSONArray items = new JSONArray(reply("OnGetItemDetails"));
        assertEquals(2, items.length());
        assertEquals("Gem", items.getJSONObject(0).getJSONObject("details").getString("title"));
        assertFalse("a purchase signed with another key is left out", items.getJSONObject(0).has("purchase"));
        JSONObject coin = items.getJSONObject(1);
        assertEquals("500", coin.getJSONObject("details").getString("price"));
        assertEquals("coin", coin.getJSONObject("purchase").getString("productId"));
    }

    @Test
    public void consumePurchaseConsumesOnlyACachedOwnedPurchase() throws Exception {
        // With no cached purchase for this token, the bridge reports not found instead of calling
        // the store.
        MyketBridge.ConsumePurchase("nothing");
        assertEquals("Error Item not found", reply("OnConsumePurchase"));

        KeyPair keys = newKeyPair();
        BillingService store = installStore(app, "gem", "Gem", "1000");
        // Element 0 of the returned array is the purchase JSON, from which the token is read.
        String token = new JSONObject(store.addOwnedPurchase("gem", "p", keys.getPrivate())[0]).getString("purchaseToken");
        MyketBridge.Init(activity, publicKey(keys), false, false);
        reply("OnInitializationSuccess");
        // This query fills the bridge's cache, which ConsumePurchase looks in for the token.
        MyketBridge.GetItemDetails("gem");
        reply("OnGetItemDetails");

        MyketBridge.ConsumePurchase(token);
        assertEquals("0", reply("OnConsumePurchase"));
        // Consuming the same token again directly at the store gives 8 instead of 0.
        assertEquals("the store no longer holds it", 8, store.consumePurchase(3, app.getPackageName(), token));
    }

    @Test
    public void installDialogOpensTheStoreSite() throws Exception {
        installStore(app);
        MyketBridge.Init(activity, "key", false, false);
        // Init with the store installed gives the dialog an activity to attach to.
        MyketBridge.ShowInstallDialog();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Install Myket", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted, so the looper must run before the started activity is
        // checked.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://www.myket.ir", opened.getDataString());
    }

    @Test
    public void onDestroyDisposesAndUnbindsTheHelper() throws Exception {
        installStore(app);
        MyketBridge.Init(activity, "key", false, false);
        reply("OnInitializationSuccess");

        MyketBridge.onDestroy();
        assertNull(MyketBridge.GetMyketHelper());
        // One unbound connection shows that dispose reached unbindService for the connection
        // startSetup had bound.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void verifyPurchaseRefusesEmptyOrMalformedInputWithoutThrowing() throws Exception {
        String key = publicKey(newKeyPair());
        // The cases in order: an empty key, a null signature, a key that is not base64 X.509, and
        // a signature that is not base64. All four must give false.
        assertFalse(Security.verifyPurchase("", "{}", "c2ln"));
        assertFalse(Security.verifyPurchase(key, "{}", null));
        assertFalse(Security.verifyPurchase("not a key", "{}", "c2ln"));
        assertFalse(Security.verifyPurchase(key, "{}", "%%not base64%%"));
    }
}
