/*
 * Defines the store product id of each add-on language pack and of an all-languages pack, and
 * gathers all thirteen ids into one array for code that has to go over every id at once.
 */
package com.zenvitec.mazec.purchase;

/**
 * Product ids of the add-on language packs sold in the store.
 */
public class LbInAppPurchaseConstants {
	public static final String PRODUCTID_MAZEC_ADDON_JA = "com.zenvitec.mazec.addon.ja";
	public static final String PRODUCTID_MAZEC_ADDON_EN = "com.zenvitec.mazec.addon.en";
	public static final String PRODUCTID_MAZEC_ADDON_FR = "com.zenvitec.mazec.addon.fr";
	public static final String PRODUCTID_MAZEC_ADDON_DE = "com.zenvitec.mazec.addon.de";
	public static final String PRODUCTID_MAZEC_ADDON_IT = "com.zenvitec.mazec.addon.it";
	public static final String PRODUCTID_MAZEC_ADDON_ES = "com.zenvitec.mazec.addon.es";
	public static final String PRODUCTID_MAZEC_ADDON_RU = "com.zenvitec.mazec.addon.ru";
	public static final String PRODUCTID_MAZEC_ADDON_PT = "com.zenvitec.mazec.addon.pt";
	public static final String PRODUCTID_MAZEC_ADDON_NL = "com.zenvitec.mazec.addon.nl";
	public static final String PRODUCTID_MAZEC_ADDON_PL = "com.zenvitec.mazec.addon.pl";
	public static final String PRODUCTID_MAZEC_ADDON_ZH = "com.zenvitec.mazec.addon.zh";
	public static final String PRODUCTID_MAZEC_ADDON_KO = "com.zenvitec.mazec.addon.ko";
	/**
	 * The all-languages pack follows the same id pattern as the single languages and is the last
	 * entry of the array below.
	 */
	public static final String PRODUCTID_MAZEC_ADDON_ALL = "com.zenvitec.mazec.addon.all";

	/**
	 * Holds the thirteen ids in the order of the constants above; the trailing comma after the
	 * last id is allowed by Java and adds no element.
	 */
	public static final String[] FUNCTION_MAZEC2_PRODUCT_IDS = {
		PRODUCTID_MAZEC_ADDON_JA, PRODUCTID_MAZEC_ADDON_EN, PRODUCTID_MAZEC_ADDON_FR,
		PRODUCTID_MAZEC_ADDON_DE, PRODUCTID_MAZEC_ADDON_IT, PRODUCTID_MAZEC_ADDON_ES,
		PRODUCTID_MAZEC_ADDON_RU, PRODUCTID_MAZEC_ADDON_PT, PRODUCTID_MAZEC_ADDON_NL,
		PRODUCTID_MAZEC_ADDON_PL, PRODUCTID_MAZEC_ADDON_ZH, PRODUCTID_MAZEC_ADDON_KO,
		PRODUCTID_MAZEC_ADDON_ALL,
	};
}
