/*
 * Parses one purchase data JSON for its product id and purchase token, keeping the raw JSON and
 * its signature as received so toReceiptString can hand both on unchanged.
 */
package com.zenvitec.mazec.purchase.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase data JSON and its signature.
 */
public class LbPurchaseInfo {
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public LbPurchaseInfo(String jsonPurchaseInfo, String signature) throws JSONException {
		// The raw string is kept because a signature covers the exact text received, not a
		// reparsed form.
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(mOriginalJson);
		mSku = o.getString("productId");
		// Without a purchaseToken this is the empty string, and consumeAsync sends it to the
		// service as is.
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getSignature() { return mSignature; }
	String getToken() { return mToken; }

	/** The receipt posted to the store server: the signed purchase data and its signature. */
	public String toReceiptString() {
		JSONObject receipt = new JSONObject();
		try {
			receipt.put("signedData", mOriginalJson);
			receipt.put("signature", mSignature);
		} catch (JSONException e) {
			// put only fails for non-finite numbers
		}
		return receipt.toString();
	}
}
