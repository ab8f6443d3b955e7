/*
 * Parses one product details JSON from the service into its product id, price and title; a missing
 * productId throws JSONException, while a missing price or title becomes the empty string.
 */
package com.zenvitec.mazec.purchase.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as the billing service reports it (SKU details JSON).
 */
public class LbProductInfo {
	String mSku;
	String mPrice;
	String mTitle;

	public LbProductInfo(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }
}
