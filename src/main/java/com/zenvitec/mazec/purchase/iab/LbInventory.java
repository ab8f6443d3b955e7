package com.zenvitec.mazec.purchase.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds product details and purchases, each keyed by SKU; a later entry with the same SKU replaces
 * the earlier one.
 */
public class LbInventory {
	Map<String, LbProductInfo> mSkuMap = new HashMap<String, LbProductInfo>();
	Map<String, LbPurchaseInfo> mPurchaseMap = new HashMap<String, LbPurchaseInfo>();

	LbInventory() {
	}

	/** Returns the listing details for an in-app product. */
	public LbProductInfo getProductInfo(String sku) {
		return mSkuMap.get(sku);
	}

	/** Returns purchase information for a given product, or null if there is no purchase. */
	public LbPurchaseInfo getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/** Returns whether or not there exists a purchase of the given product. */
	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	/** Returns whether or not details about the given product are available. */
	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	/**
	 * Erase a purchase (locally) from the inventory. This will _not_ actually cause the purchase
	 * to be removed from the server.
	 */
	public void erasePurchase(String sku) {
		if (mPurchaseMap.containsKey(sku)) mPurchaseMap.remove(sku);
	}

	/** Returns a list of all owned product IDs. */
	List<String> getAllOwnedSkus() {
		// Returns a copy; changing the list does not change the inventory.
		return new ArrayList<String>(mPurchaseMap.keySet());
	}

	/** 購入したアイテム一覧を返す。 */
	public List<LbPurchaseInfo> getAllPurchases() {
		// Copy, in no defined order since the map is a HashMap.
		return new ArrayList<LbPurchaseInfo>(mPurchaseMap.values());
	}

	/** 商品詳細を追加する。 */
	void addSkuDetails(LbProductInfo d) {
		mSkuMap.put(d.getSku(), d);
	}

	/** 購入済みアイテム情報を追加する。 */
	void addPurchase(LbPurchaseInfo p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	public List<LbProductInfo> getAllProducts() {
		return new ArrayList<LbProductInfo>(mSkuMap.values());
	}

	/**
	 * Builds an inventory from purchases only, so hasDetails and getProductInfo see no products.
	 */
	public static LbInventory getDummyPurchaseInventory(ArrayList<LbPurchaseInfo> purchases) {
		final LbInventory inv = new LbInventory();
		for (final LbPurchaseInfo purchase : purchases) {
			inv.addPurchase(purchase);
		}
		return inv;
	}
}
