/*
 * Drives every plug-in once, in order, inside one Robolectric test and prints what each step
 * returns: first billing through MyketBridge against the billing service that BillingHost
 * installs, then SMS retrieval through SmsRetrieverBridge with PlayServicesHost, then a native ad
 * through the ir.tapsell.sdk classes. The billing half depends on its order: the store and
 * UnityPlayer.currentActivity are set before Init, each bridge call is followed by
 * BillingHost.reply with the name of its Unity callback, and onDestroy comes last so that the
 * unbound connections can be counted. Every input has a default, so a plain run needs no -D
 * options.
 */
package com.AlnoVik.myketplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.Signature;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alnovik.smsretriever.PlayServicesHost;
import com.alnovik.smsretriever.SmsRetrieverBridge;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.unity3d.player.UnityPlayer;

import ir.mservices.market.PurchaseScreen;
import ir.tapsell.sdk.CacheSize;
import ir.tapsell.sdk.NativeBannerTest;
import ir.tapsell.sdk.a_2;
import ir.tapsell.sdk.b0;
import ir.tapsell.sdk.c0;
import ir.tapsell.sdk.models.suggestions.NativeBannerAdSuggestion;
import ir.tapsell.sdk.n0;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The host's part, so that each plug-in can be started and used: plays Android, the Myket app,
 * Unity, Play Services and the ad network in turn, and prints each step and what came back. Input
 * (-D): products (sku:title:price,...), skus, buy, sms, certificate (hex), zone, title, rating,
 * icon and image (PNG files). Left out of the test run; `mvn -q test -Dtest=UnityHostExample` runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * JUnit gives each run a fresh directory and deletes it afterwards; png writes its generated
     * images here.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static void say(String line) {
        System.out.println(line);
    }

    /**
     * Returns a file URL. When the system property names a file, that file is used, made absolute
     * so that a relative path also works. Otherwise an 8x6 PNG of one colour is written to the
     * temporary folder as "<property>.png"; for example, "icon" with 0xcc3333 gives an all-red
     * icon.png.
     */
    private String png(String property, int rgb) throws Exception {
        String path = System.getProperty(property);
        return path != null ? "file://" + new File(path).getAbsolutePath() : NativeBannerTest.pngUrl(folder.getRoot(), property, rgb);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String products = System.getProperty("products", "gem:Gem:1000,coin:Coin:500");
        say("== Android: the Myket app sells " + products);
        // Replacing ':' with ',' and then splitting flattens the default into [gem, Gem, 1000,
        // coin, Coin, 500], so each sku is followed by its title and price.
        BillingHost.installStore(app, products.replace(':', ',').split(","));
        // setup() takes the activity through create, start and resume before the bridge gets it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        say("== Unity: MyketBridge.Init");
        MyketBridge.Init(activity, BillingHost.publicKey(BillingHost.newKeyPair()), false, false);
        BillingHost.reply("OnInitializationSuccess");
        // "unknown" is not among the default products, and BillingService.getSkuDetails skips any
        // sku it has no product for.
        String skus = System.getProperty("skus", "gem,coin,unknown");
        say("== Unity: MyketBridge.GetItemDetails " + skus);
        MyketBridge.GetItemDetails(skus.split(","));
        BillingHost.reply("OnGetItemDetails");
        String buy = System.getProperty("buy", "gem");
        say("== Unity: MyketBridge.PurchaseItem " + buy + "; Android starts the proxy and the purchase screen");
        MyketBridge.PurchaseItem(buy, "example");
        ActivityController<UnityProxyActivity> proxy = BillingHost.startProxy(activity);
        // A purchase screen is opened only while the proxy is still running; a proxy that is
        // already finishing is just destroyed.
        if (!proxy.get().isFinishing()) {
            PurchaseScreen screen = BillingHost.openPurchaseScreen(proxy.get());
            // Unless payWith was called on the billing service, the screen answers RESULT_CANCELED
            // with RESPONSE_CODE 1. A missing extra would print 0, which is the same as RESULT_OK.
            say("Myket app: the purchase screen answers result " + shadowOf(screen).getResultCode()
                    + ", RESPONSE_CODE " + shadowOf(screen).getResultIntent().getIntExtra("RESPONSE_CODE", 0));
            BillingHost.finishPurchase(proxy, screen);
        } else {
            proxy.destroy();
        }
        BillingHost.reply("OnPurchaseItem");
        say("== Unity: MyketBridge.ConsumePurchase of a token that nothing holds");
        // BillingService.consumePurchase returns RESULT_ITEM_NOT_OWNED (8) for a token it does not
        // hold.
        MyketBridge.ConsumePurchase("no-such-token");
        BillingHost.reply("OnConsumePurchase");
        say("== Unity: MyketBridge.ShowInstallDialog");
        MyketBridge.ShowInstallDialog();
        // Robolectric gives null here if no dialog was shown.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        say("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        say("== Unity: MyketBridge.onDestroy");
        MyketBridge.onDestroy();
        // Prints true when the helper is gone after onDestroy, followed by how many service
        // connections the application has unbound so far.
        say("helper disposed: " + (MyketBridge.GetMyketHelper() == null) + ", connections unbound: "
                + shadowOf(app).getUnboundServiceConnections().size());

        String sms = System.getProperty("sms", "Your code is 4321");
        say("== Play Services: SmsRetrieverBridge.start, then the SMS \"" + sms + "\"");
        SmsRetrieverBridge retriever = new SmsRetrieverBridge(app);
        PlayServicesHost.Calls calls = new PlayServicesHost.Calls();
        // Prints what start returned, then the recorded listener calls, for example [sms: Your
        // code is 4321].
        say("start: " + PlayServicesHost.startAndDeliver(retriever, calls,
                PlayServicesHost.smsRetrieved(CommonStatusCodes.SUCCESS, sms)) + ", listener: " + calls);
        // The certificate is given as hex text, the form that Signature(String) takes.
        String certificate = System.getProperty("certificate", "308201a2");
        PlayServicesHost.installSignature(new Signature(certificate));
        // SmsRetrieverBridgeTest checks that this value is the first 11 Base64 characters of the
        // SHA-256 of "<package> <certificate>".
        say("app hash for certificate " + certificate + ": " + retriever.getAppSignature());

        String zone = System.getProperty("zone", "zone-1");
        say("== Ad network: an ad for " + zone + "; new b0(...).d(null)");
        // The ad has a generated icon and a landscape image, with null for the portrait image.
        a_2.serve(zone, new NativeBannerAdSuggestion(png("icon", 0xcc3333), png("image", 0x3366cc), null));
        b0 ads = new b0(app, zone, CacheSize.SMALL, 0);
        // The cast picks the d overload that takes n0; a bare null would be ambiguous with m0's
        // d(String) and would not compile.
        ads.d((n0) null);
        // The first kept model is read at once, so get(0) throws IndexOutOfBoundsException if no
        // ad was kept.
        NativeBannerAdSuggestion ad = ads.keptAds.get(0).getAdSuggestion();
        say("kept ad: icon " + ad.getIconUrl() + ", image " + ad.getCreative().getLandscapeStaticImageUrl() + "; ready: " + ads.j);
        TextView title = new TextView(app);
        c0.a(title, System.getProperty("title", "Play now"));
        RatingBar rating = new RatingBar(app);
        c0.a(rating, Float.parseFloat(System.getProperty("rating", "4.5")));
        ImageView image = new ImageView(app);
        image.setLayoutParams(new ViewGroup.LayoutParams(64, 64));
        c0.c(image, ad.getCreative().getLandscapeStaticImageUrl(), null, false);
        // Waits up to 10 s for the drawable; if it never comes, the next line prints "none" rather
        // than failing.
        NativeBannerTest.idleUntil(() -> image.getDrawable() != null);
        say("views: title \"" + title.getText() + "\", rating " + rating.getRating() + ", image "
                + (image.getDrawable() == null ? "none" : image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight()));
    }
}
