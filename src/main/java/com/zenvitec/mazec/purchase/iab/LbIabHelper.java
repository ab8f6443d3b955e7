/*
 * Wraps the store's in-app billing service (API version 3) for one-time items: startSetup binds
 * the service and checks support, after which inventory queries and consumes run on worker threads
 * and report back through mHandler on the main thread, while a purchase flow runs through an
 * activity and is closed by handleActivityResult. Callers must wait for setup before
 * launchPurchaseFlow, and only one flow may run at a time. Skus whose flow started but never ended
 * are kept in a SharedPreferences file so they survive a restart. dispose unbinds and silences
 * pending callbacks through mDisposed.
 */
package com.zenvitec.mazec.purchase.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.zenvitec.mazec.purchase.util.CmLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * In-app billing helper over Google Play's billing service (API version 3), bound as an app binds
 * it. Results reach the listeners on the main thread. Receipts are checked by the store server,
 * so no signature is verified here.
 */
public class LbIabHelper {
	// Billing service response codes
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// Helper error codes
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Helper codes are negative, so they never overlap the service's codes listed above, which
	 * start at 0.
	 */
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	// Keys of the billing service's bundles and intents
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Passed on every service call; startSetup's isBillingSupported check tells whether the
	 * service accepts this version.
	 */
	static final int API_VERSION = 3;

	// Setup states (getSetupStatus)
	static final int SETUP_NONE = 0;
	static final int SETUP_RUNNING = 1;
	static final int SETUP_DONE = 2;
	static final int SETUP_FAILED = 3;

	// SharedPreferences file of the skus whose purchase flow was started and not finished
	static final String INCOMPLETE_STORAGE_NAME = "LbIabIncompletePurchases";

	/**
	 * The application context: used for the binding, the package name sent with every call and the
	 * incomplete-purchase storage.
	 */
	Context mContext;
	/**
	 * Posts worker-thread results to the main looper, so listeners of queries and consumes always
	 * run on the main thread.
	 */
	Handler mHandler;
	/**
	 * Set when the service connects and cleared on disconnect or dispose; worker threads use a
	 * snapshot taken when they start, not this field.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Goes NONE to RUNNING in startSetup, then to DONE or FAILED in finishSetup; dispose resets it
	 * to NONE.
	 */
	int mSetupStatus = SETUP_NONE;
	/**
	 * Once true, a late service connection is ignored and pending main-thread callbacks of queries
	 * and consumes are dropped.
	 */
	boolean mDisposed = false;

	// The running purchase flow
	int mRequestCode;
	String mPurchasingSku;
	/**
	 * launchPurchaseFlow checks this field to refuse a second flow, and handleActivityResult
	 * answers only while it is set.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(LbIabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(LbIabResult result, LbInventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(LbIabResult result, LbPurchaseInfo info);
	}

	public interface OnConsumeFinishedListener {
		/**
		 * The purchase comes before the result here, the reverse of the purchase listener's order.
		 */
		public void onConsumeFinished(LbPurchaseInfo purchase, LbIabResult result);
	}

	public interface OnConsumeMultiFinishedListener {
		/**
		 * The two lists are in the same order, one result per purchase.
		 */
		public void onConsumeMultiFinished(List<LbPurchaseInfo> purchases, List<LbIabResult> results);
	}

	public LbIabHelper(Context ctx, String base64PublicKey) {
		// The key is not used here: the store server checks the receipts.
		mContext = ctx.getApplicationContext();
		// Built on the main looper rather than the caller's, so callbacks reach the main thread
		// even when the helper is made on another thread.
		mHandler = new Handler(Looper.getMainLooper());
	}

	/** Binds Google Play's billing service; the listener hears whether billing is supported. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// A helper sets up once: calling again in any state but NONE throws.
		if (mSetupStatus != SETUP_NONE) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		mSetupStatus = SETUP_RUNNING;
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the binder is dropped; the status stays DONE, so later queries and consumes
				// report billing unavailable (3) and launchPurchaseFlow throws.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection arriving after dispose neither sets mService nor calls the
				// listener.
				if (mDisposed) return;
				mService = IInAppBillingService.Stub.asInterface(binder);
				// Stays 3 when asInterface gives null, so setup ends FAILED.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				if (mService != null) {
					try {
						// Returns 0 when the service supports one-time items for this package at
						// this API version; any other code makes setup FAILED.
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					} catch (RemoteException e) {
						response = IABHELPER_REMOTE_EXCEPTION;
					}
				}
				// ServiceConnection callbacks are delivered on the main thread, so the listener
				// runs there too.
				finishSetup(listener, new LbIabResult(response, "Setup finished."));
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the store package makes it explicit, as bindService refuses
		// implicit service intents on newer platform levels.
		serviceIntent.setPackage("com.android.vending");
		// bindService returns false when no service matches; the listener then hears
		// synchronously, before startSetup returns.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			finishSetup(listener, new LbIabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	void finishSetup(OnIabSetupFinishedListener listener, LbIabResult result) {
		CmLog.debug("[LbIabHelper] setup: %s", getResponseDesc(result.getResponse()));
		// The status is set before the listener runs, so isSetupDone is already current inside the
		// callback.
		mSetupStatus = result.isSuccess() ? SETUP_DONE : SETUP_FAILED;
		if (listener != null) {
			listener.onIabSetupFinished(result);
		}
	}

	/** 1 while the setup runs. */
	public int getSetupStatus() {
		return mSetupStatus;
	}

	public boolean isSetupDone() {
		return mSetupStatus == SETUP_DONE;
	}

	public void dispose() {
		mDisposed = true;
		mSetupStatus = SETUP_NONE;
		// Unbinds only when a bind succeeded, since unbinding a connection that was never bound
		// throws IllegalArgumentException.
		if (mServiceConn != null && mContext != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		// Dropping the listener ends a running flow without a callback; its sku stays in the
		// incomplete storage because endFlow is not called.
		mPurchaseListener = null;
	}

	/**
	 * Reads the owned purchases, and the details of skus (and of the owned ones) when asked, off the
	 * main thread; the listener gets them on the main thread.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		// Reads mService once on the calling thread; before setup has connected it is null and the
		// thread reports billing unavailable (3).
		final IInAppBillingService service = mService;
		// A new thread per call; separate calls run side by side, not one after another.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LbInventory inv = new LbInventory();
				int response;
				try {
					response = queryPurchases(service, inv);
					// Details are only asked for once the purchases were read successfully.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(service, inv, skus);
					}
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final LbIabResult result = new LbIabResult(response, "Inventory query finished.");
				// On failure the listener gets a null inventory, never a partly filled one.
				final LbInventory answer = result.isSuccess() ? inv : null;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the main thread at delivery time, so a dispose between the
						// query and delivery drops the answer.
						if (!mDisposed && listener != null) {
							listener.onQueryInventoryFinished(result, answer);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Fills inv with the owned one-time purchases from a single getPurchases call and returns the
	 * service's code; the null continuation token asks for the first page, and only that page is
	 * read.
	 */
	int queryPurchases(IInAppBillingService service, LbInventory inv) throws RemoteException, JSONException {
		if (service == null) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = getResponseCodeFromBundle(owned);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
		// Data and signatures are paired by index, so lists of unequal length are treated as a bad
		// response rather than matched up.
		if (dataList == null || signatureList == null || dataList.size() != signatureList.size()) {
			return IABHELPER_BAD_RESPONSE;
		}
		for (int i = 0; i < dataList.size(); ++i) {
			// Purchase data without productId throws JSONException here, ending the whole query as
			// a bad response (-1002).
			inv.addPurchase(new LbPurchaseInfo(dataList.get(i), signatureList.get(i)));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(IInAppBillingService service, LbInventory inv, List<String> skus)
			throws RemoteException, JSONException {
		// Starts from the owned skus and appends the requested ones not yet present; e.g. owned
		// [ja] and requested [ja, en] give [ja, en].
		ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
		if (skus != null) {
			for (String sku : skus) {
				if (!skuList.contains(sku)) skuList.add(sku);
			}
		}
		// No skus at all is a success with no details, without a service call.
		if (skuList.size() == 0) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		Bundle query = new Bundle();
		query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
		// All skus go to the service in one request.
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = getResponseCodeFromBundle(details);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return response;
		}
		ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
		if (detailsList == null) {
			return IABHELPER_BAD_RESPONSE;
		}
		for (String json : detailsList) {
			inv.addSkuDetails(new LbProductInfo(json));
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * Starts Play's purchase screen for sku; its result comes back through handleActivityResult.
	 * Throws IllegalStateException when billing is not set up or a flow is already running.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		if (!isSetupDone() || mService == null) {
			throw new IllegalStateException("IAB helper is not set up.");
		}
		if (mPurchaseListener != null) {
			throw new IllegalStateException("A purchase flow is already running: " + mPurchasingSku);
		}
		LbIabResult result;
		try {
			// The empty string is the developer payload, so nothing extra is attached to the
			// purchase.
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, "");
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new LbIabResult(response, "Unable to buy item.");
			} else {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
				// The flow's state is set before the screen starts, so a result delivered later
				// finds the request code and listener in place.
				mRequestCode = requestCode;
				mPurchasingSku = sku;
				mPurchaseListener = listener;
				// Marked incomplete before the screen opens, so if the process dies before
				// handleActivityResult the sku is still marked on the next run.
				setIncomplete(sku, true);
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
						new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			// No screen opened, so the flow state and the incomplete mark just written are undone.
			endFlow();
			result = new LbIabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
		} catch (RemoteException e) {
			// Only getBuyIntent throws this, before any flow state was set, so nothing needs
			// undoing.
			result = new LbIabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
		}
		// Failures to start are reported synchronously on the calling thread, unlike query and
		// consume results.
		if (listener != null) {
			listener.onIabPurchaseFinished(result, null);
		}
	}

	/** Ends the running flow; the sku is no longer an incomplete purchase. */
	void endFlow() {
		if (mPurchasingSku != null) {
			setIncomplete(mPurchasingSku, false);
		}
		mPurchasingSku = null;
		mPurchaseListener = null;
	}

	/**
	 * Hands the purchase screen's result to the flow's listener. Returns false when requestCode is
	 * not the running flow's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the activity handle results of its other request codes itself.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The flow ends before the listener runs, so the listener may start a new purchase.
		endFlow();

		LbIabResult result;
		LbPurchaseInfo purchase = null;
		// Cancellation is checked first because a canceled screen may return no data.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new LbIabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (data == null) {
			result = new LbIabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result.");
		} else if (resultCode != Activity.RESULT_OK) {
			result = new LbIabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else {
			// An intent without a response code counts as OK (see toResponseCode).
			int response = getResponseCodeFromIntent(data);
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				result = new LbIabResult(response, "Problem purchasing item.");
			} else if (purchaseData == null) {
				result = new LbIabResult(IABHELPER_BAD_RESPONSE, "No purchase data in purchase result.");
			} else {
				try {
					// The signature is passed on as it came; the caller refuses a purchase without one.
					purchase = new LbPurchaseInfo(purchaseData, data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
					result = new LbIabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (JSONException e) {
					result = new LbIabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		CmLog.debug("[LbIabHelper] purchase result: %s", getResponseDesc(result.getResponse()));
		if (listener != null) {
			listener.onIabPurchaseFinished(result, purchase);
		}
		return true;
	}

	/**
	 * Wraps the purchase in a one-element list so both overloads share one worker; the single
	 * listener later gets element 0 of each list.
	 */
	public void consumeAsync(LbPurchaseInfo purchase, final OnConsumeFinishedListener listener) {
		final List<LbPurchaseInfo> purchases = new ArrayList<LbPurchaseInfo>();
		purchases.add(purchase);
		consumeAsyncInternal(purchases, listener, null);
	}

	public void consumeAsync(List<LbPurchaseInfo> purchases, final OnConsumeMultiFinishedListener listener) {
		// Copies the caller's list, so later changes to it reach neither the worker nor the
		// callback.
		consumeAsyncInternal(new ArrayList<LbPurchaseInfo>(purchases), null, listener);
	}

	void consumeAsyncInternal(final List<LbPurchaseInfo> purchases,
			final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		// Snapshot as in queryInventoryAsync: with a null service every purchase fails with 3 and
		// no call is made.
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<LbIabResult> results = new ArrayList<LbIabResult>();
				for (LbPurchaseInfo purchase : purchases) {
					int response;
					if (service == null) {
						response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
					} else {
						try {
							// One blocking call per purchase, in list order; a failing purchase
							// does not stop the rest.
							response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
						} catch (RemoteException e) {
							response = IABHELPER_REMOTE_EXCEPTION;
						}
					}
					results.add(new LbIabResult(response, "Consume " + purchase.getSku()));
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// After dispose neither listener is called.
						if (mDisposed) return;
						if (singleListener != null) {
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						}
						if (multiListener != null) {
							multiListener.onConsumeMultiFinished(purchases, results);
						}
					}
				});
			}
		}).start();
	}

	/** Whether a purchase flow was started (now or in an earlier run) and never finished. */
	public boolean hasIncompletePurchases() {
		// Any key counts, whatever its value, so a sku from a flow that never reached
		// handleActivityResult keeps this true until clearIncompletePurchases.
		return !incompleteStorage().getAll().isEmpty();
	}

	public void clearIncompletePurchases() {
		incompleteStorage().edit().clear().commit();
	}

	SharedPreferences incompleteStorage() {
		return mContext.getSharedPreferences(INCOMPLETE_STORAGE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Keys are skus; only true is ever stored, and ending a flow removes the key instead of
	 * storing false.
	 */
	void setIncomplete(String sku, boolean incomplete) {
		SharedPreferences.Editor edit = incompleteStorage().edit();
		if (incomplete) {
			edit.putBoolean(sku, true);
		} else {
			edit.remove(sku);
		}
		// commit writes synchronously, so the mark is on disk before the purchase screen starts.
		edit.commit();
	}

	static int getResponseCodeFromBundle(Bundle b) {
		// A null bundle from the service is a bad response (-1002).
		if (b == null) return IABHELPER_BAD_RESPONSE;
		Object o = b.get(RESPONSE_CODE);
		return toResponseCode(o);
	}

	static int getResponseCodeFromIntent(Intent i) {
		// An intent with no extras yields null, which toResponseCode reads as OK.
		return toResponseCode(i.getExtras() == null ? null : i.getExtras().get(RESPONSE_CODE));
	}

	// The service sends the code as an Integer or a Long; no code means OK.
	static int toResponseCode(Object o) {
		if (o == null) return BILLING_RESPONSE_RESULT_OK;
		if (o instanceof Integer) return ((Integer) o).intValue();
		// Narrowed to int; e.g. a Long 7 gives 7.
		if (o instanceof Long) return (int) ((Long) o).longValue();
		return IABHELPER_BAD_RESPONSE;
	}

	/**
	 * Turns a code into "code:text" for logs; e.g. -1002 gives "-1002:Bad response received" and
	 * an unlisted 9 gives "9:Unknown".
	 */
	public static String getResponseDesc(int code) {
		switch (code) {
		case BILLING_RESPONSE_RESULT_OK: return "0:OK";
		case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
		case 2: return "2:Unknown";
		case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
		case 4: return "4:Item unavailable";
		case 5: return "5:Developer Error";
		case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
		case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
		case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED: return "8:Item not owned";
		case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception";
		case IABHELPER_BAD_RESPONSE: return "-1002:Bad response received";
		case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send intent failed";
		case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
		case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown purchase response";
		default: return code + ":Unknown";
		}
	}
}
