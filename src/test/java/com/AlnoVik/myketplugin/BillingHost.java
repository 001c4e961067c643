/*
 * Test helpers that set up Robolectric's package manager and binder so IabHelper finds and binds
 * the test store. They also reset MyketBridge's static state and poll the main looper for messages
 * sent to Unity. The start-proxy, open-screen and finish helpers must be called in that order,
 * because each consumes what the previous step recorded.
 */
package com.AlnoVik.myketplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import ir.mservices.market.BillingService;
import ir.mservices.market.PurchaseScreen;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

/** Plays the Android host and Unity around MyketBridge, for the tests and the example. */
final class BillingHost {
    private BillingHost() {}

    /** Installs the store stand-in for the bind intent, selling products given as sku, title, price. */
    static BillingService installStore(Application app, String... products) throws Exception {
        BillingService store = new BillingService(app);
        // Products come in triples, and the i + 2 bound drops an incomplete trailing group; for
        // example, five strings register one product.
        for (int i = 0; i + 2 < products.length; i += 3)
            store.addProduct(products[i], products[i + 1], products[i + 2]);
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "ir.mservices.market";
        info.serviceInfo.name = BillingService.class.getName();
        Intent bind = new Intent("ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market");
        // This makes queryIntentServices non-empty for the exact intent IabHelper.startSetup
        // builds, so setup goes on to bindService.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Binding that component hands the store's binder to the helper's ServiceConnection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), store);
        return store;
    }

    /** Puts the bridge's static state back to how the game finds it at start, and Unity's inbox. */
    static void resetBridge() throws IllegalAccessException {
        for (Field field : MyketBridge.class.getDeclaredFields()) {
            // Only static non-final fields are reset: booleans to false and everything else to
            // null. A static field of another primitive type would make set throw.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        }
        UnityPlayer.messages.clear();
    }

    /** Runs the main looper until Unity gets a message for method; takes it and returns its text. */
    static String reply(String method) throws InterruptedException {
        // The loop polls every 5 ms for up to 10 seconds. Each pass runs the main-thread tasks,
        // such as those IabHelper posts from its worker threads, before checking the inbox.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] message : UnityPlayer.messages) {
                // Each message array has the method name at index 1 and the text at index 2.
                if (message[1].equals(method)) {
                    // Returning right after the removal means iteration never continues over the
                    // changed list.
                    UnityPlayer.messages.remove(message);
                    return message[2];
                }
            }
        }
        // null means nothing arrived in time, which makes assertEquals against an expected text
        // fail.
        return null;
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    static String publicKey(KeyPair keys) {
        // Encoding the X.509 form as base64 gives the string format that Security.verifyPurchase
        // decodes.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    /** As Android: starts the proxy activity that the bridge asked Unity's activity to start. */
    static ActivityController<UnityProxyActivity> startProxy(Activity unityActivity) {
        // getNextStartedActivity takes the intent off the queue, so a later call sees the next
        // start.
        Intent intent = shadowOf(unityActivity).getNextStartedActivity();
        return Robolectric.buildActivity(UnityProxyActivity.class, intent).create();
    }

    /** As Android: opens the purchase screen from the PendingIntent that the proxy started. */
    static PurchaseScreen openPurchaseScreen(UnityProxyActivity proxy) {
        RoboIntentSender sender = (RoboIntentSender) shadowOf(proxy).getLastIntentSenderRequest().intentSender;
        // The purchase screen is built from the intent saved inside the PendingIntent that the
        // proxy passed to startIntentSenderForResult.
        Intent intent = shadowOf(sender.getPendingIntent()).getSavedIntent();
        return Robolectric.buildActivity(PurchaseScreen.class, intent).create().get();
    }

    /** As Android: hands the screen's result back to the proxy, then destroys the proxy. */
    static void finishPurchase(ActivityController<UnityProxyActivity> proxy, PurchaseScreen screen) {
        ShadowActivity result = shadowOf(screen);
        // The result is delivered before destroy, so the proxy handles it while still alive.
        shadowOf(proxy.get()).callOnActivityResult(10001, result.getResultCode(), result.getResultIntent());
        proxy.destroy();
    }
}
