/*
 * Connects a Unity game to an in-app billing helper through static methods. Unity calls these
 * methods, and each result goes back as a UnitySendMessage to the "MyketHandle" game object under
 * names such as OnInitializationSuccess, OnGetItemDetails, OnPurchaseItem and OnConsumePurchase.
 * All state is static and shared: Init sets the helper, activity and public key, flags track setup
 * and purchases, and a lazily built BetterInventory cache is filled by item queries and by
 * UnityProxyActivity, then read by ConsumePurchase. GetItemDetails refuses to run until setup has
 * succeeded, and a purchase ends when UnityProxyActivity calls OnPurchaseItem back.
 */
package com.AlnoVik.myketplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.AlnoVik.myketplugin.util.IabHelper;
import com.AlnoVik.myketplugin.util.IabResult;
import com.AlnoVik.myketplugin.util.Inventory;
import com.AlnoVik.myketplugin.util.Purchase;
import com.AlnoVik.myketplugin.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyketBridge {
	private static BetterInventory m_inventory;
	private static Activity myActivity;
	private static IabHelper mHelper;
	private static final String ErrorResponce = "Error ";
	private static final String TAG = "Unity";
	private static final String UnityGameObject = "MyketHandle";
	private static boolean isInitializing;
	private static boolean initialized;
	private static boolean isPurchasing;
	private static String myPublicKey = "";
	private static boolean EnableLog;
	private static boolean EnableToast;

	public static Activity GetMainActivity () {
		return myActivity;
	}

	public static boolean GetEnableLog () {
		return EnableLog;
	}

	/**
	 * Builds the cache on first use. Failed queries set m_inventory to null, so the next call here
	 * starts again from an empty cache.
	 */
	public static BetterInventory GetInventory () {
		if (m_inventory == null)
			m_inventory = new BetterInventory ();
		return m_inventory;
	}

	public static String GetPublicKey () {
		return myPublicKey;
	}

	public static IabHelper GetMyketHelper () {
		return mHelper;
	}

	public static boolean IsInitialized () {
		return initialized;
	}

	public static boolean IsInitializing () {
		return isInitializing;
	}

	/**
	 * The log and toast flags are updated on every call. Calls made while setup is running or after
	 * it succeeded change nothing else; after a failed setup, a call builds a new helper.
	 */
	public static void Init (final Activity activity, final String PublicKey, final boolean enableToast, boolean enableLog) {
		EnableLog = enableLog;
		EnableToast = enableToast;
		if (!IsInitialized () && !IsInitializing ()) {
			isInitializing = true;
			myActivity = activity;
			myPublicKey = PublicKey;
			mHelper = new IabHelper (activity, PublicKey);
			mHelper.enableDebugLogging (EnableLog, TAG);
			mHelper.startSetup (new IabHelper.OnIabSetupFinishedListener () {
				public void onIabSetupFinished (final IabResult result) {
					// Ignores a setup callback that arrives after setup already succeeded.
					if (initialized)
						return;
					// Cleared before the success check, so a failed setup leaves both flags false
					// and lets a later Init retry.
					isInitializing = false;
					if (!result.isSuccess ()) {
						Logger.log (TAG, "Problem setting up In-app Billing: " + result);
						if (EnableToast)
							Toast.makeText (myActivity, "لطفا آخرین نسخه برنامه مایکت را نصب کنید.\n" + result.getResponse (), Toast.LENGTH_LONG).show ();
						UnityPlayer.UnitySendMessage (UnityGameObject, "OnInitializationFailure", Integer.toString (result.getResponse ()));
						return;
					}
					UnityPlayer.UnitySendMessage (UnityGameObject, "OnInitializationSuccess", Integer.toString (result.getResponse ()));
					initialized = true;
					Logger.log (TAG, "onIabSetupFinished");
				}
			});
		}
	}

	public static void onDestroy () {
		if (mHelper != null)
			mHelper.dispose ();
		mHelper = null;
	}

	public static void PurchaseItem (String sku, String DeveloperPayload) {
		// Drops a second request while one is pending; the flag is cleared only by OnPurchaseItem,
		// which the proxy activity calls when it is destroyed.
		if (isPurchasing)
			return;
		isPurchasing = true;
		startProxyPurchaseActivity (sku, true, DeveloperPayload);
	}

	/**
	 * Sends the proxy activity's final values to Unity as a single JSON object. If building the
	 * JSON throws, Unity gets "Error " followed by the exception message.
	 */
	public static void OnPurchaseItem (int responseCode, int resultCode, String purchaseData, String signature, boolean verificationResult) {
		isPurchasing = false;
		try {
			JSONObject responseMsg = new JSONObject ();
			responseMsg.put ("responseCode", responseCode);
			responseMsg.put ("resultCode", resultCode);
			responseMsg.put ("purchaseData", purchaseData);
			responseMsg.put ("dataSignature", signature);
			responseMsg.put ("verificationResult", verificationResult);
			UnityPlayer.UnitySendMessage (UnityGameObject, "OnPurchaseItem", responseMsg.toString ());
		} catch (Exception e) {
			Logger.log (TAG, "MyketNative: " + e.getMessage ());
			UnityPlayer.UnitySendMessage (UnityGameObject, "OnPurchaseItem", ErrorResponce + e.getMessage ());
		}
	}

	/**
	 * Finds the purchase by token among the cached purchases only, so a purchase that no query or
	 * verified purchase has added is reported as "Item not found". Exceptions, including a missing
	 * helper, are reported as "Error " plus the message.
	 */
	public static void ConsumePurchase (String token) {
		try {
			Purchase purchase = null;
			for (Purchase curPurchase : GetInventory ().getAllPurchases ()) {
				if (curPurchase.getToken ().equals (token)) {
					purchase = curPurchase;
					break;
				}
			}
			if (purchase == null) {
				UnityPlayer.UnitySendMessage (UnityGameObject, "OnConsumePurchase", ErrorResponce + "Item not found");
				return;
			}
			mHelper.consumeAsync (purchase, new IabHelper.OnConsumeFinishedListener () {
				public void onConsumeFinished (Purchase purchase, IabResult result) {
					UnityPlayer.UnitySendMessage (UnityGameObject, "OnConsumePurchase", Integer.toString (result.getResponse ()));
				}
			});
		} catch (Exception e) {
			Logger.log (TAG, "MyketNative: " + e.getMessage ());
			UnityPlayer.UnitySendMessage (UnityGameObject, "OnConsumePurchase", ErrorResponce + e.getMessage ());
		}
	}

	public static void GetItemDetails (final String... sku) {
		if (!initialized) {
			UnityPlayer.UnitySendMessage (UnityGameObject, "OnGetItemDetails", ErrorResponce + "NotInitialized");
			return;
		}
		// The varargs array is copied into an ArrayList for the helper. The same array is looped
		// over again in the callback to keep the reply in request order.
		mHelper.queryInventoryAsync (true, new ArrayList<String> (Arrays.asList (sku)),
				new IabHelper.QueryInventoryFinishedListener () {
					@Override
					public void onQueryInventoryFinished (IabResult result, Inventory inv) {
						if (result.isFailure ()) {
							// Any failed query drops the whole cache.
							m_inventory = null;
							// This response code is sent to Unity as its number; every other
							// failure is sent as the result message.
							if (result.getResponse () == 6) {
								UnityPlayer.UnitySendMessage (UnityGameObject, "OnGetItemDetails", ErrorResponce + result.getResponse ());
								return;
							}
							UnityPlayer.UnitySendMessage (UnityGameObject, "OnGetItemDetails", ErrorResponce + result.getMessage ());
							return;
						}
						JSONArray itemsArray = new JSONArray ();
						// Produces one object per requested SKU that has details, with "details"
						// and, if owned, "purchase". SKUs without details are left out. For a
						// request of "a" and "b" where only "a" is known, the reply is a
						// one-element array.
						for (int i = 0; i < sku.length; i++) {
							try {
								JSONObject skuDetails = new JSONObject ();
								SkuDetails details = inv.getSkuDetails (sku[i]);
								if (details != null) {
									// The helper's text form has a "SkuDetails:" prefix before the
									// JSON, so the prefix is removed before parsing.
									skuDetails.put ("details", new JSONObject (details.toString ().replace ("SkuDetails:", "")));
									GetInventory ().addSkuDetails (details);
									Purchase purchase = inv.getPurchase (sku[i]);
									if (purchase != null) {
										skuDetails.put ("purchase", new JSONObject (PurePurchaseJson (
												purchase.toString ()
										)));
										GetInventory ().addPurchase (purchase);
									}
									itemsArray.put (skuDetails);
								}
							} catch (Exception e) {
								Logger.log (TAG, "MyketNative: onQueryInventory: " + e.getMessage ());
								// One bad item aborts the whole reply and clears the cache, so no
								// partial array reaches Unity.
								m_inventory = null;
								UnityPlayer.UnitySendMessage (UnityGameObject, "OnGetItemDetails", ErrorResponce + e.getMessage ());
								return;
							}
						}
						UnityPlayer.UnitySendMessage (UnityGameObject, "OnGetItemDetails", itemsArray.toString ());
					}
				});
	}

	/**
	 * Keeps the text after the first "):". For "X):{\"a\":1}", indexOf gives 1, so the substring
	 * starts at 3 and yields "{\"a\":1}". If the marker is missing, indexOf returns -1 and only
	 * the first character is dropped.
	 */
	private static String PurePurchaseJson (String purchaseJson) {
		return purchaseJson.substring (purchaseJson.indexOf ("):") + 2, purchaseJson.length ());
	}

	private static void startProxyPurchaseActivity (String sku, boolean inapp, String developerPayload) {
		Logger.log (TAG, "startProxyPurchaseActivity()");
		// Started from Unity's current activity, not the one passed to Init. The extras are read
		// back in UnityProxyActivity.onCreate.
		Intent intent = new Intent (UnityPlayer.currentActivity, UnityProxyActivity.class);
		intent.putExtra ("sku", sku);
		intent.putExtra ("inapp", inapp);
		intent.putExtra ("developerPayload", developerPayload);
		try {
			UnityPlayer.currentActivity.startActivity (intent);
		} catch (Exception e) {
			Logger.log (TAG, "MyketNative: " + e.getMessage ());
			// A launch failure is reported under the purchase callback name, so Unity handles it
			// like a failed purchase.
			UnityPlayer.UnitySendMessage (UnityGameObject, "OnPurchaseItem", ErrorResponce + e.getMessage ());
		}
	}

	public static void ShowInstallDialog () {
		// Uses the activity saved by Init, so Init must have been called first.
		AlertDialog.Builder builder = new AlertDialog.Builder (myActivity, android.R.style.Theme_Material_Dialog_Alert);
		builder
				.setTitle ("Install Myket")
				.setMessage ("شما باید برنامه مایکت را نصب کنید")
				.setPositiveButton ("Yes", new DialogInterface.OnClickListener () {
					public void onClick (DialogInterface dialog, int which) {
						Intent intent = new Intent (Intent.ACTION_VIEW);
						intent.setData (Uri.parse ("http://www.myket.ir"));
						myActivity.startActivity (intent);
					}
				})
				.setNegativeButton ("No", new DialogInterface.OnClickListener () {
					@Override
					public void onClick (DialogInterface dialog, int which) {
					}
				})
				.setIcon (android.R.drawable.ic_dialog_alert)
				.show ();
	}
}
