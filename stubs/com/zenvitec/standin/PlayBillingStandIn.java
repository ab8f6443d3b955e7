/*
 * Stand-in for Google Play's in-app billing service (what binding the intent
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending returns),
 * API version 3, and for Play's purchase screen. Every sku is on sale with a price; nothing is
 * owned and a purchase screen ends without a purchase (the user backs out) unless a test's own
 * markPaid(sku) call says the account paid for that sku: then the sku is owned for getPurchases
 * and the next purchase screen for it ends in that purchase, its data signed with this stand-in's
 * own RSA key (Play's key cannot be had).
 */
package com.zenvitec.standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingStandIn extends IInAppBillingService.Stub {
	/** Action of the purchase screen intent inside a buy intent. */
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	static final String EXTRA_FLOW = "flow";

	private final Context mContext;
	private final KeyPair mKeys;
	// sku -> purchase data JSON of the skus the account paid for
	private final Map<String, String> mPaid = new LinkedHashMap<String, String>();
	// paid skus whose purchase has been handed to the app by a purchase screen
	private final Set<String> mDelivered = new HashSet<String>();
	// flow id -> sku of purchase screens started and not yet finished
	private final Map<Integer, String> mFlows = new HashMap<Integer, String>();
	private int mNextFlow = 1;

	public PlayBillingStandIn(Context context) {
		mContext = context.getApplicationContext();
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			mKeys = gen.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The key that verifies this service's purchase signatures (what the store server trusts). */
	public PublicKey publicKey() {
		return mKeys.getPublic();
	}

	/** The price listed for a sku: the all-languages pack costs five single packs. */
	public static String priceOf(String sku) {
		return sku.endsWith(".all") ? "$24.95" : "$4.99";
	}

	/** The account pays for sku: it becomes owned and its next purchase screen ends in the purchase. */
	public synchronized void markPaid(String sku) {
		if (mPaid.containsKey(sku)) {
			return;
		}
		// The purchase data has no purchaseState or developerPayload field, unlike Play's, which
		// carries both.
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		long time = System.currentTimeMillis();
		data.put("orderId", "GPA.STANDIN-" + (mPaid.size() + 1) + "-" + time);
		data.put("packageName", mContext.getPackageName());
		data.put("productId", sku);
		data.put("purchaseTime", time);
		data.put("purchaseToken", UUID.randomUUID().toString());
		mPaid.put(sku, new JSONObject(data).toString());
	}

	/**
	 * Plays Play's purchase screen started from a buy intent (the intent the buy intent's
	 * PendingIntent started) and gives what it returns to the activity that started it.
	 */
	public synchronized Instrumentation.ActivityResult finishFlow(Intent purchaseScreen) {
		String sku = mFlows.remove(purchaseScreen.getIntExtra(EXTRA_FLOW, 0));
		if (sku == null) {
			throw new IllegalArgumentException("no running purchase screen for " + purchaseScreen);
		}
		Intent data = new Intent();
		String purchase = mPaid.get(sku);
		if (purchase == null || mDelivered.contains(sku)) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		mDelivered.add(sku);
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", purchase);
		data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase));
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	private String sign(String data) {
		try {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(mKeys.getPrivate());
			s.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(s.sign());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Any type other than "inapp" gives 3 here, so "subs" is never supported, unlike Play, where
	 * API version 3 supports subscriptions.
	 */
	private static int checkRequest(int apiVersion, String type) {
		return (apiVersion >= 3 && "inapp".equals(type)) ? 0 : 3;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return checkRequest(apiVersion, type);
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		int response = checkRequest(apiVersion, type);
		ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (response == 0 && skus == null) {
			response = 5; // developer error
		}
		answer.putInt("RESPONSE_CODE", response);
		if (response == 0) {
			// Every sku asked for gets details with a fixed price, and no entry has description,
			// price_amount_micros or price_currency_code; Play lists only the skus defined for the
			// app and includes those fields.
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skus) {
				Map<String, Object> d = new LinkedHashMap<String, Object>();
				d.put("productId", sku);
				d.put("type", type);
				d.put("price", priceOf(sku));
				d.put("title", "Add-on " + sku.substring(sku.lastIndexOf('.') + 1));
				details.add(new JSONObject(d).toString());
			}
			answer.putStringArrayList("DETAILS_LIST", details);
		}
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		// developerPayload is ignored, unlike Play, which returns it in the purchase data.
		Bundle answer = new Bundle();
		int response = checkRequest(apiVersion, type);
		if (response == 0 && mDelivered.contains(sku)) {
			response = 7; // already owned
		}
		answer.putInt("RESPONSE_CODE", response);
		if (response == 0) {
			int flow = mNextFlow++;
			mFlows.put(flow, sku);
			Intent screen = new Intent(ACTION_PURCHASE_SCREEN);
			screen.setPackage("com.android.vending");
			screen.putExtra(EXTRA_FLOW, flow);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, flow, screen,
					PendingIntent.FLAG_IMMUTABLE));
		}
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		int response = checkRequest(apiVersion, type);
		answer.putInt("RESPONSE_CODE", response);
		if (response == 0) {
			// continuationToken is ignored, and all purchases come in one answer without
			// INAPP_CONTINUATION_TOKEN, whereas Play may split long lists.
			ArrayList<String> items = new ArrayList<String>(mPaid.keySet());
			ArrayList<String> data = new ArrayList<String>(mPaid.values());
			ArrayList<String> signatures = new ArrayList<String>();
			for (String d : data) {
				signatures.add(sign(d));
			}
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		}
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (apiVersion < 3) {
			return 3;
		}
		for (Map.Entry<String, String> e : mPaid.entrySet()) {
			try {
				if (new JSONObject(e.getValue()).getString("purchaseToken").equals(purchaseToken)) {
					mDelivered.remove(e.getKey());
					mPaid.remove(e.getKey());
					return 0;
				}
			} catch (JSONException ex) {
				return 6;
			}
		}
		return 8; // not owned
	}
}
