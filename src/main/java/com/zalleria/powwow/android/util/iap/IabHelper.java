/*
 * Query, purchase and consume calls need mSetupDone, which is set only once the bound service
 * confirms in-app support, so startSetup must succeed first. Inventory and consume calls do their
 * blocking IPC on a fresh thread and post the outcome through mHandler. launchPurchaseFlow instead
 * runs on the caller's thread and parks its listener and request code in fields until the activity
 * forwards the result to handleActivityResult, so only one purchase flow is pending at a time.
 * Results mix the service's non-negative codes with this helper's negative ones.
 */
package com.zalleria.powwow.android.util.iap;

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
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing (version 3 of the Play billing service, IInAppBillingService) for one-time items.
 * startSetup binds the service; queryInventoryAsync lists owned purchases and item details;
 * launchPurchaseFlow starts the service's buy intent and handleActivityResult reads its answer;
 * consumeAsync consumes an owned item. Every purchase the service reports is checked against the
 * RSA public key given to startSetup (SHA1withRSA over the purchase JSON): an empty key or a
 * signature that does not match fails the purchase. Listeners are called on the main thread.
 */
public class IabHelper {
	/**
	 * Codes the billing service itself returns; the helper's own failures use the negative
	 * IABHELPER_ codes below, so the two ranges never collide.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	/**
	 * Negative codes raised by this helper; -1007 is not defined, so getResponseDesc reports it as
	 * unknown.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;
	public static final int IABHELPER_NOT_SET_UP = -1009;

	/**
	 * The only item type used; every service call that takes a type, and every Purchase and
	 * SkuDetails built here, passes it.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	/**
	 * Keys of the extras in the service's reply bundles and intents, and of the sku-details
	 * request bundle.
	 */
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * Paging token getPurchases returns while more owned items remain; queryPurchases loops until
	 * it is empty.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * Passed as the API version to every service call.
	 */
	private static final int API_VERSION = 3;

	/**
	 * Called straight from startSetup when binding fails, otherwise from onServiceConnected.
	 */
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	/**
	 * inv is null unless result is a success.
	 */
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	/**
	 * info is null on every failure except signature verification, where the unverified purchase
	 * is still passed.
	 */
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Takes the purchase first and the result second, unlike the other listeners.
	 */
	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	/**
	 * Main-looper handler, so results computed on worker threads reach the listeners on the UI
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Key verifyPurchase checks every purchase against; null or empty makes every verification
	 * fail.
	 */
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Becomes true only after isBillingSupported returns OK and is not reset on disconnect, which
	 * is why purchase and consume also test mService.
	 */
	private boolean mSetupDone = false;
	/**
	 * Null until connected, and again after onServiceDisconnected.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the one pending purchase flow; handleActivityResult matches the
	 * code and clears the listener, so a result is handled once.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Only affects logDebug; verification errors are logged through Log.e regardless.
	 */
	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items (API 3). key is the
	 * public key purchases are verified with.
	 */
	public void startSetup(String key, final OnIabSetupFinishedListener listener) {
		// Overwrites the constructor's key; an empty value here still lets setup succeed but fails
		// every later purchase check.
		mSignatureBase64 = key;
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Only the service reference is dropped; mSetupDone stays true.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// asInterface yields null for a null binder, which is reported as billing
				// unavailable.
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
					return;
				}
				try {
					// Checks in-app support for this package at API version 3; any non-OK code is
					// passed to the listener unchanged.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
					// Set before the listener runs, so the listener may start a query at once.
					mSetupDone = true;
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}
		};
		// The billing service (here the stand-in com.android.vending.billing.InAppBillingService)
		// is bound inside the app's own package.
		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage(mContext.getPackageName());
		// bindService may return false or throw SecurityException; both are reported as billing
		// unavailable, and then onServiceConnected never runs.
		boolean bound = false;
		try {
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			logDebug("bindService: " + e);
		}
		if (!bound)
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	/**
	 * On a worker thread: the owned in-app purchases and, when querySkuDetails, the details of the
	 * owned items and of moreSkus.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// Reported synchronously on the caller's thread, not through mHandler.
		if (!mSetupDone) {
			listener.onQueryInventoryFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
			return;
		}
		// Service calls are blocking IPC, so each query gets its own thread and posts its outcome
		// back to the main thread.
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				Inventory inv = new Inventory();
				try {
					// Details are fetched only after the purchase list succeeds, so the owned skus
					// are already in inv and get included.
					int r = queryPurchases(inv);
					if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
						r = querySkuDetails(inv, moreSkus);
					result = new IabResult(r, r == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				final IabResult res = result;
				// A partly filled inventory is discarded on any failure.
				final Inventory resInv = res.isSuccess() ? inv : null;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(res, resInv);
					}
				});
			}
		}, "iab-inventory").start();
	}

	/**
	 * Asks the service for a buy intent carrying payload and starts it for requestCode; the answer
	 * comes back through handleActivityResult to listener.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Reported synchronously; the listener is not stored, so no activity result will reach it.
		if (!mSetupDone || mService == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_NOT_SET_UP, "Billing is not set up."), null);
			return;
		}
		try {
			// extraData travels as the developer payload; this call blocks the caller's thread.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored only once a buy intent exists; a second launch before the result arrives
			// replaces the first flow's code and listener.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The answer arrives in the activity's onActivityResult, which has to forward it to
			// handleActivityResult for the listener to be called.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared so a later activity result with this request code is not taken for the
			// failed flow.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * Handles the buy intent's result; false when requestCode is not the purchase flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Also false when no flow is pending, leaving the result to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any listener call, so the flow ends once and a listener that starts
		// another purchase does not have its new listener wiped.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK, as getResponseCodeFromBundle treats it.
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		// RESULT_OK with an OK code parses and verifies the purchase; RESULT_OK with another code
		// passes that code on; RESULT_CANCELED becomes -1005; any other resultCode becomes -1006.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				// Parsed before verifying so the failure message can name the sku.
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			// On failure the parsed purchase is still handed over so the caller can see which sku
			// failed; the result code marks it unverified.
			if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Consumes the purchase on a worker thread and tells listener. False (and nothing done) when
	 * billing is not set up or the purchase has no token.
	 */
	public boolean consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		// Checked on the caller's thread; false means the listener will not be called.
		if (!mSetupDone || mService == null || purchase == null || TextUtils.isEmpty(purchase.getToken()))
			return false;
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// Consumes by purchase token; a non-OK service code becomes the result's code.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase);
				}
				final IabResult res = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, res);
					}
				});
			}
		}, "iab-consume").start();
		return true;
	}

	/**
	 * Pages through getPurchases until the continuation token is null or empty. Returns the first
	 * non-OK code, IABHELPER_BAD_RESPONSE when a list is missing, or IABHELPER_VERIFICATION_FAILED
	 * at the first bad signature; purchases added before a failure stay in inv.
	 */
	private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
		String continueToken = null;
		do {
			Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCodeFromBundle(ownedItems);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			// All three lists must be present, though only the data and signature lists are read.
			if (!ownedItems.containsKey(RESPONSE_INAPP_ITEM_LIST) || !ownedItems.containsKey(RESPONSE_INAPP_PURCHASE_DATA_LIST)
					|| !ownedItems.containsKey(RESPONSE_INAPP_SIGNATURE_LIST))
				return IABHELPER_BAD_RESPONSE;
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// Pairs the two lists by index, so signatureList must be at least as long as
			// purchaseDataList.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				// One bad signature fails the whole query instead of skipping that purchase.
				if (!verifyPurchase(mSignatureBase64, purchaseData, signature))
					return IABHELPER_VERIFICATION_FAILED;
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
			}
			continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Asks for details of the owned skus plus moreSkus without duplicates: owned {a} and moreSkus
	 * {a, b} query [a, b]. An empty list skips the service call and succeeds.
	 */
	private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
		// Starts from the skus queryPurchases already put into inv.
		ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
		if (moreSkus != null)
			for (String sku : moreSkus)
				if (!skuList.contains(sku))
					skuList.add(sku);
		if (skuList.isEmpty())
			return BILLING_RESPONSE_RESULT_OK;
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		// A reply without a details list is an error: its RESPONSE_CODE when that is non-OK,
		// otherwise IABHELPER_BAD_RESPONSE.
		if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
			int response = getResponseCodeFromBundle(skuDetails);
			return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
		}
		for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
			inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * True only when key, data and signature are all given and the signature (base64) is a valid
	 * SHA1withRSA signature of data under the base64 X.509 public key.
	 */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Null or empty inputs fail before any crypto work.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
			return false;
		try {
			// The key is decoded and rebuilt on every call; a malformed key or signature throws
			// and is caught below as a failed verification.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the exact JSON string from the service, so a
			// re-serialized copy would not verify.
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e("IabHelper", "Signature verification failed: " + e);
			return false;
		}
	}

	/**
	 * RESPONSE_CODE may be stored as Integer or Long: Long 7L gives 7, a missing code counts as
	 * OK, and a null bundle or any other type gives IABHELPER_BAD_RESPONSE.
	 */
	static int getResponseCodeFromBundle(Bundle b) {
		if (b == null)
			return IABHELPER_BAD_RESPONSE;
		Object o = b.get(RESPONSE_CODE);
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer)
			return ((Integer) o).intValue();
		if (o instanceof Long)
			return (int) ((Long) o).longValue();
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * An intent with no extras gives a null bundle and so IABHELPER_BAD_RESPONSE.
	 */
	static int getResponseCodeFromIntent(Intent i) {
		return getResponseCodeFromBundle(i.getExtras());
	}

	/**
	 * Log text as "code:description"; codes not listed, such as 2 or -1007, give for example
	 * "2:Unknown".
	 */
	static String getResponseDesc(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK: return "0:OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
		case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "4:Item unavailable";
		case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR: return "5:Developer Error";
		case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
		case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during initialization";
		case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
		case IABHELPER_VERIFICATION_FAILED: return "-1003:Purchase signature verification failed";
		case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
		case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
		case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
		case IABHELPER_UNKNOWN_ERROR: return "-1008:Unknown error";
		case IABHELPER_NOT_SET_UP: return "-1009:Billing not set up";
		default: return code + ":Unknown";
		}
	}

	/**
	 * Messages are dropped unless enableDebugLogging(true) was called.
	 */
	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d("IabHelper", msg);
	}
}
