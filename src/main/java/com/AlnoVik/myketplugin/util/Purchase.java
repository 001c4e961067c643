/*
 * Keeps the raw purchase JSON and its signature as received, and extracts productId and
 * purchaseToken once in the constructor for lookup and consumption.
 */
package com.AlnoVik.myketplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it, in its signed JSON form.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mSku;
	private final String mToken;

	public Purchase (String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// Malformed JSON throws JSONException from the constructor. A missing key does not:
		// optString returns an empty string for it, never null.
		JSONObject o = new JSONObject (jsonPurchaseInfo);
		mSku = o.optString ("productId");
		mToken = o.optString ("purchaseToken");
	}

	public String getSku () {
		return mSku;
	}

	public String getToken () {
		return mToken;
	}

	public String toString () {
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
