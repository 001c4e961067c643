/*
 * Checks SmsRetrieverBridge against the simulation in PlayServicesHost. The tests cover: an SMS
 * reaching the listener once and the receiver being released; timeout, other status codes and
 * missing extras each becoming one listener call; a failed start being reported only to the
 * listener that is current; and the app signature hash. Each test builds its own bridge over the
 * shared Robolectric application.
 */
package com.alnovik.smsretriever;

import static com.alnovik.smsretriever.PlayServicesHost.await;
import static com.alnovik.smsretriever.PlayServicesHost.smsRetrieved;
import static com.alnovik.smsretriever.PlayServicesHost.startAndDeliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsRetrieverBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SmsRetrieverBridge bridge = new SmsRetrieverBridge(app);

    @Test
    public void smsIsDeliveredOnceAndTheReceiverReleased() {
        PlayServicesHost.Calls calls = new PlayServicesHost.Calls();
        Intent sms = smsRetrieved(CommonStatusCodes.SUCCESS, "Your code is 1234");
        assertTrue(startAndDeliver(bridge, calls, sms));
        assertEquals(List.of("sms: Your code is 1234"), calls);
        // An empty receiver list for the same intent shows that the bridge unregistered itself
        // after the first delivery.
        assertTrue(shadowOf(app).getReceiversForIntent(sms).isEmpty());
    }

    @Test
    public void timeoutOtherStatusesAndMissingExtrasAreReported() {
        PlayServicesHost.Calls calls = new PlayServicesHost.Calls();
        // One bridge is started three times with a different broadcast each time. DEVELOPER_ERROR
        // has the value 10, which is why "status code 10" is expected.
        startAndDeliver(bridge, calls, smsRetrieved(CommonStatusCodes.TIMEOUT, null));
        startAndDeliver(bridge, calls, smsRetrieved(CommonStatusCodes.DEVELOPER_ERROR, null));
        startAndDeliver(bridge, calls, new Intent(SmsRetriever.SMS_RETRIEVED_ACTION));
        assertEquals(List.of("timeout", "error: status code 10", "error: broadcast without extras"), calls);
    }

    @Test
    public void failedStartIsReportedButNotToAStoppedOrReplacedListener() throws Exception {
        PlayServicesHost.Calls stopped = new PlayServicesHost.Calls();
        PlayServicesHost.Calls replaced = new PlayServicesHost.Calls();
        PlayServicesHost.Calls current = new PlayServicesHost.Calls();
        // Here start is called directly, without startAndDeliver, so Play Services' failure is not
        // held back. await waits up to 5 s for the current listener's error.
        assertTrue(bridge.start(stopped));
        bridge.stop();
        bridge.start(replaced);
        bridge.start(current);
        await(current, 1);
        assertTrue(current.get(0), current.get(0).startsWith("error: startSmsRetriever failed:"));
        // Running the main looper once more lets any late error arrive, so that the empty lists
        // for the stopped and replaced listeners mean something.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(), stopped);
        assertEquals(List.of(), replaced);
    }

    @Test
    public void appSignatureIsTheHashOfPackageAndCertificate() throws Exception {
        // There is no signature before one is installed, so the result is null.
        assertNull(bridge.getAppSignature());
        Signature certificate = new Signature("308201a2");
        PlayServicesHost.installSignature(certificate);

        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                (app.getPackageName() + " " + certificate.toCharsString()).getBytes(StandardCharsets.UTF_8));
        // Worked example: 9 digest bytes are 72 bits, which make 12 Base64 characters without
        // padding; the first 11 of them are kept.
        String expected = Base64.getEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest, 9)).substring(0, 11);
        assertEquals(expected, bridge.getAppSignature());
    }
}
