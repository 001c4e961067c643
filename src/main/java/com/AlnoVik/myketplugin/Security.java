/*
 * Verifies signed purchase JSON against the app's RSA public key and reports every failure as
 * false.
 */
package com.AlnoVik.myketplugin;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the store with the private half of the app's key.
 */
public class Security {
	private static final String TAG = "IABUtil/Security";

	/**
	 * True only when signature (base64) is a valid SHA1withRSA signature of signedData under the
	 * base64 X.509 RSA public key. Empty or malformed input gives false; nothing is thrown.
	 */
	public static boolean verifyPurchase (String base64PublicKey, String signedData, String signature) {
		// Returning here keeps null or empty strings away from Base64 and the verifier; a null
		// signature takes this path too.
		if (TextUtils.isEmpty (base64PublicKey) || TextUtils.isEmpty (signedData) || TextUtils.isEmpty (signature)) {
			Logger.log (TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			// The key string is decoded to DER bytes and parsed as X.509; a malformed string
			// throws into the catch below instead of escaping the method.
			PublicKey key = KeyFactory.getInstance ("RSA").generatePublic (
					new X509EncodedKeySpec (Base64.decode (base64PublicKey, Base64.DEFAULT)));
			Signature verifier = Signature.getInstance ("SHA1withRSA");
			verifier.initVerify (key);
			// The hash covers exactly the UTF-8 bytes of signedData, so any change to the JSON
			// text, even whitespace, makes verify return false.
			verifier.update (signedData.getBytes (StandardCharsets.UTF_8));
			return verifier.verify (Base64.decode (signature, Base64.DEFAULT));
		} catch (Exception e) {
			Logger.log (TAG, "Purchase verification failed: " + e);
			return false;
		}
	}
}
