/*
 * Hosts one purchase flow for MyketBridge. onCreate registers a receiver that finishes the
 * activity on the ACTION_FINISH broadcast, then starts the helper's purchase flow for the SKU and
 * payload passed in the launching intent, using request code 10001. onActivityResult passes the
 * result to the helper, copies the response code, purchase data, signature and verification
 * outcome into fields, adds verified purchases to the bridge's inventory, and finishes. onDestroy
 * reports those fields through MyketBridge.OnPurchaseItem, so any path that ends the activity
 * reports something, and the defaults are reported when no result arrived.
 */
package com.AlnoVik.myketplugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.AlnoVik.myketplugin.util.IabHelper;
import com.AlnoVik.myketplugin.util.IabResult;
import com.AlnoVik.myketplugin.util.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityProxyActivity extends Activity
		implements IabHelper.OnIabPurchaseFinishedListener {
	static final String ACTION_FINISH = "org.onepf.openiab.ACTION_FINISH";
	static final String TAG = "Unity";

	/**
	 * Defaults reported if the activity ends before a usable result arrives.
	 */
	int _resultCode = 0;
	int _responseCode = -1;
	String _purchaseData = "";
	String _dataSignature = "";
	boolean _verificationResult = false;
	private BroadcastReceiver broadcastReceiver;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
		Logger.log (TAG, "onCreate: UnityProxyActivity");

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive (Context context, Intent intent) {
				Logger.log (TAG, "Finish broadcast was received");
				if (!isFinishing ())
					finish ();
			}
		};

		// From API 33 on, the export flag is passed explicitly; older versions use the overload
		// without it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver (broadcastReceiver, new IntentFilter (ACTION_FINISH), Context.RECEIVER_EXPORTED);
		else
			registerReceiver (broadcastReceiver, new IntentFilter (ACTION_FINISH));

		Intent parentIntent = getIntent ();

		final String sku = parentIntent.getStringExtra ("sku");
		final String developerPayload = parentIntent.getStringExtra ("developerPayload");
		parentIntent.getBooleanExtra ("inapp", true);

		try {
			MyketBridge.GetMyketHelper ().launchPurchaseFlow (
					this,
					sku,
					10001,
					this,
					developerPayload
			);
		} catch (Exception e) {
			Logger.log (TAG, "MyketNative: " + e.getMessage ());
			// Finishing here still runs onDestroy, so Unity receives the default values and the
			// bridge's purchasing flag is cleared.
			finish ();
		}
	}

	@Override
	protected void onDestroy () {
		super.onDestroy ();

		// Matches the registration in onCreate; it must run before the activity goes away.
		unregisterReceiver (broadcastReceiver);

		MyketBridge.OnPurchaseItem (_responseCode, _resultCode, _purchaseData, _dataSignature, _verificationResult);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		Logger.log (TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data);
		// The helper handles the result first; super sees only results the helper does not handle.
		if (!MyketBridge.GetMyketHelper ().handleActivityResult (requestCode, resultCode, data)) {
			super.onActivityResult (requestCode, resultCode, data);
		}

		// Besides 10001, the code used in onCreate, 1001 is also accepted; other codes are only
		// logged.
		if (requestCode != 1001 && requestCode != 10001) {
			Logger.log (TAG, "MyketNative: onActivityResult: unhandled requestCode: " + Integer.toString (requestCode));
		} else {
			if (data == null) {
				Logger.log (TAG, "MyketNative: onActivityResult: data is null.");
				// Returning here leaves the fields at their defaults for the report in onDestroy.
				finish ();
				return;
			}
			_responseCode = data.getIntExtra ("RESPONSE_CODE", 0);
			_purchaseData = data.getStringExtra ("INAPP_PURCHASE_DATA");
			_dataSignature = data.getStringExtra ("INAPP_DATA_SIGNATURE");
			_resultCode = resultCode;
			// Verification and caching run only on RESULT_OK. A purchase whose JSON has an
			// "autoRenewing" key is cached as "subs", otherwise as "inapp". A parse failure is
			// only logged, and the fields already set are still reported.
			if (resultCode == RESULT_OK) {
				try {
					_verificationResult = Security.verifyPurchase (MyketBridge.GetPublicKey (), _purchaseData, _dataSignature);
					JSONObject purchase = new JSONObject (_purchaseData);
					String productId = purchase.getString ("productId");
					if (_verificationResult) {
						String type = purchase.has ("autoRenewing") ? "subs" : "inapp";
						MyketBridge.GetInventory ().addPurchase (new Purchase (type, _purchaseData, _dataSignature));
					}
					Logger.log (TAG, "MyketNative: You have bought the " + productId + ". Excellent choice");
				} catch (JSONException e) {
					Logger.log (TAG, "MyketNative: Failed to parse purchase data.");
				}
			}
		}
		finish ();
	}

	/**
	 * Left empty because the outcome is read from onActivityResult instead.
	 */
	@Override
	public void onIabPurchaseFinished (IabResult result, Purchase info) {

	}
}
