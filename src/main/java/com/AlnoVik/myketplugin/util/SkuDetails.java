/*
 * Keeps the raw details JSON and extracts only productId, which becomes an empty string when
 * absent; malformed JSON makes the constructor throw JSONException.
 */
package com.AlnoVik.myketplugin.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details (title, price and the rest) as the billing service reports them in JSON.
 */
public class SkuDetails {
	private final String mSku;
	private final String mJson;

	public SkuDetails (String jsonSkuDetails) throws JSONException {
		mJson = jsonSkuDetails;
		mSku = new JSONObject (jsonSkuDetails).optString ("productId");
	}

	public String getSku () {
		return mSku;
	}

	public String toString () {
		return "SkuDetails:" + mJson;
	}
}
