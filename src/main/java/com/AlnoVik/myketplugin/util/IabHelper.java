/*
 * Binds to the store's billing service and wraps its AIDL calls. startSetup must succeed first: it
 * sets mService and mSetupDone, which the purchase, query and consume calls rely on. A purchase is
 * two steps: launchPurchaseFlow records the request code and listener, then handleActivityResult
 * matches the returned result against them. Queries and consumes each run on a new thread and post
 * their result through mMainHandler. dispose unbinds the connection and clears the shared state.
 */
package com.AlnoVik.myketplugin.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.AlnoVik.myketplugin.Security;
import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Myket app's in-app billing service (API 3, "inapp" items) over AIDL. Queries and
 * consumes run on a background thread; every listener is called on the main thread.
 */
public class IabHelper {
	/**
	 * Package-visible so IabResult.isSuccess can compare against it.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * The helper's own failure codes are negative, so none can be mistaken for the success code 0.
	 */
	private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	private static final int IABHELPER_BAD_RESPONSE = -1002;
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;
	private static final int IABHELPER_USER_CANCELLED = -1005;
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final int API_VERSION = 3;

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper; the worker threads post listener calls through it, so the
	 * listeners run on the main thread.
	 */
	private final Handler mMainHandler = new Handler (Looper.getMainLooper ());
	private boolean mDebugLog;
	private String mDebugTag = "IabHelper";
	/**
	 * Set only when isBillingSupported answers OK; launchPurchaseFlow refuses to run while it is
	 * false.
	 */
	private boolean mSetupDone;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Starts at -1 and holds the code of the latest launch; handleActivityResult ignores results
	 * that carry any other code.
	 */
	private int mRequestCode = -1;
	/**
	 * Each launch replaces this, so only the most recent purchase's listener is ever called.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished (IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished (IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished (Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished (IabResult result, Purchase info);
	}

	public IabHelper (Context ctx, String base64PublicKey) {
		// The application context outlives any activity, and dispose unbinds through the same
		// context that bound.
		mContext = ctx.getApplicationContext ();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging (boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	/**
	 * Binds to the Myket app's billing service and checks that it supports in-app items. With no
	 * such service on the device the listener gets BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
	 */
	public void startSetup (final OnIabSetupFinishedListener listener) {
		logDebug ("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection () {
			@Override
			public void onServiceDisconnected (ComponentName name) {
				// Only the service reference is cleared here; mSetupDone keeps its value until
				// dispose.
				mService = null;
			}

			@Override
			public void onServiceConnected (ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface (service);
				IabResult result;
				try {
					// The service's answer becomes the result code as is, so a nonzero answer
					// reaches the listener unchanged.
					int response = mService.isBillingSupported (API_VERSION, mContext.getPackageName (), ITEM_TYPE_INAPP);
					result = new IabResult (response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Error checking for billing v3 support.");
				} catch (RemoteException e) {
					result = new IabResult (IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
				}
				mSetupDone = result.isSuccess ();
				listener.onIabSetupFinished (result);
			}
		};
		Intent serviceIntent = new Intent ("ir.mservices.market.InAppBillingService.BIND");
		// Setting the package makes the intent explicit, so only that package's service can
		// receive the bind.
		serviceIntent.setPackage ("ir.mservices.market");
		// When no service resolves, bindService is not attempted. Either failure calls the
		// listener synchronously with code 3 before startSetup returns.
		if (mContext.getPackageManager ().queryIntentServices (serviceIntent, 0).isEmpty ()
				|| !mContext.bindService (serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Cleared so that dispose does not unbind a connection that was never bound.
			mServiceConn = null;
			listener.onIabSetupFinished (new IabResult (BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose () {
		logDebug ("Disposing.");
		mSetupDone = false;
		// Unbinds only when a bind succeeded.
		if (mServiceConn != null)
			mContext.unbindService (mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	/**
	 * Asks the service for a buy intent and starts the purchase screen for a result with the given
	 * request code. Throws when the helper is not set up or the service refuses the buy intent.
	 */
	public void launchPurchaseFlow (Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
			throws RemoteException, IntentSender.SendIntentException {
		// The check runs before mService is touched, so a helper that is not set up throws
		// IllegalStateException rather than failing on a null service.
		if (!mSetupDone)
			throw new IllegalStateException ("IAB helper is not set up.");
		Bundle buyIntentBundle = mService.getBuyIntent (API_VERSION, mContext.getPackageName (), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt (RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK)
			throw new IllegalStateException ("Unable to buy item, error response: " + response);
		PendingIntent pendingIntent = buyIntentBundle.getParcelable ("BUY_INTENT");
		// Both are stored before the screen starts, so that handleActivityResult can match the
		// result.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		// The result arrives in act's onActivityResult, which has to forward it to
		// handleActivityResult.
		act.startIntentSenderForResult (pendingIntent.getIntentSender (), requestCode, new Intent (), 0, 0, 0);
	}

	/**
	 * Handles the purchase screen's result: true for the request code of the purchase launched
	 * last, which then reaches its listener; false for any other request code.
	 */
	public boolean handleActivityResult (int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode)
			return false;
		IabResult result;
		Purchase purchase = null;
		// A null intent is reported as a bad response, with no purchase.
		if (data == null) {
			result = new IabResult (IABHELPER_BAD_RESPONSE, "Null data in IAB result");
		} else {
			// A missing RESPONSE_CODE extra defaults to 0 and counts as OK.
			int response = data.getIntExtra (RESPONSE_CODE, 0);
			String purchaseData = data.getStringExtra ("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra ("INAPP_DATA_SIGNATURE");
			// A nonzero service code wins over the activity result. With RESULT_CANCELED and code
			// 0 the listener gets IABHELPER_USER_CANCELLED; with any result and code 7 it gets 7.
			if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
				result = new IabResult (response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_USER_CANCELLED, "Problem purchasing item.");
			} else if (!Security.verifyPurchase (mSignatureBase64, purchaseData, dataSignature)) {
				result = new IabResult (IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase (ITEM_TYPE_INAPP, purchaseData, dataSignature);
					result = new IabResult (BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new IabResult (IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// purchase stays null on every failure path; only the success path sets it.
		mPurchaseListener.onIabPurchaseFinished (result, purchase);
		return true;
	}

	/**
	 * Owned purchases whose signature does not verify under the public key are left out.
	 */
	public void queryInventoryAsync (final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Each call starts its own thread, so overlapping queries run in parallel with separate
		// inventories.
		new Thread (new Runnable () {
			public void run () {
				// A fresh Inventory is built for each query; nothing is merged into an existing
				// cache here.
				final Inventory inv = new Inventory ();
				IabResult result;
				try {
					String packageName = mContext.getPackageName ();
					// A null continuation token is passed and only this single call is made.
					Bundle owned = mService.getPurchases (API_VERSION, packageName, ITEM_TYPE_INAPP, null);
					int response = owned.getInt (RESPONSE_CODE);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						result = new IabResult (response, "Error refreshing inventory (querying owned items).");
					} else {
						ArrayList<String> purchases = owned.getStringArrayList ("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList ("INAPP_DATA_SIGNATURE_LIST");
						// The two lists are index-aligned: the i-th signature belongs to the i-th
						// purchase JSON.
						for (int i = 0; i < purchases.size (); i++) {
							// A purchase that fails verification is logged and dropped, but the
							// query still reports success.
							if (Security.verifyPurchase (mSignatureBase64, purchases.get (i), signatures.get (i)))
								inv.addPurchase (new Purchase (ITEM_TYPE_INAPP, purchases.get (i), signatures.get (i)));
							else
								logDebug ("Purchase signature verification FAILED: " + purchases.get (i));
						}
						// Success is set before the SKU query so that a failing SKU query can
						// overwrite it. The purchases already gathered are then withheld by the
						// null passed on failure below.
						result = new IabResult (response, "Inventory refresh successful.");
						// Details are fetched only when asked for and the list is non-empty. For
						// example, querySkuDetails true with an empty list skips the getSkuDetails
						// call.
						if (querySkuDetails && moreSkus != null && !moreSkus.isEmpty ()) {
							Bundle skus = new Bundle ();
							// The list is copied into an ArrayList because the Bundle stores only
							// that type.
							skus.putStringArrayList ("ITEM_ID_LIST", new ArrayList<String> (moreSkus));
							Bundle details = mService.getSkuDetails (API_VERSION, packageName, ITEM_TYPE_INAPP, skus);
							response = details.getInt (RESPONSE_CODE);
							if (response != BILLING_RESPONSE_RESULT_OK)
								result = new IabResult (response, "Error refreshing inventory (querying prices of items).");
							else
								for (String json : details.getStringArrayList ("DETAILS_LIST"))
									inv.addSkuDetails (new SkuDetails (json));
						}
					}
				} catch (RemoteException e) {
					result = new IabResult (IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult (IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// A final copy is needed because the posted Runnable can capture only effectively
				// final locals.
				final IabResult finalResult = result;
				mMainHandler.post (new Runnable () {
					public void run () {
						// The listener gets the inventory only on success and null otherwise, even
						// when purchases were added before a later failure.
						listener.onQueryInventoryFinished (finalResult, finalResult.isSuccess () ? inv : null);
					}
				});
			}
		}).start ();
	}

	public void consumeAsync (final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread (new Runnable () {
			public void run () {
				IabResult result;
				try {
					// The consume is keyed by the purchase token, not the SKU.
					int response = mService.consumePurchase (API_VERSION, mContext.getPackageName (), purchase.getToken ());
					result = new IabResult (response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku () : "Error consuming sku " + purchase.getSku ());
				} catch (RemoteException e) {
					result = new IabResult (IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				final IabResult finalResult = result;
				mMainHandler.post (new Runnable () {
					public void run () {
						// The purchase object passed in is handed back unchanged, whatever the
						// outcome.
						listener.onConsumeFinished (purchase, finalResult);
					}
				});
			}
		}).start ();
	}

	private void logDebug (String msg) {
		if (mDebugLog)
			Log.d (mDebugTag, msg);
	}
}
