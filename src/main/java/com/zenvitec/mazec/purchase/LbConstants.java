/*
 * Holds the constants shared by the purchase and store code. They cover servlet paths and
 * query-string templates for requests, JSON keys for reading server responses, keys for the
 * dictionaries built from those responses, display and history limits, and enums for store page
 * status, page type and download mode. Nothing here keeps state. The only logic is LbPageType's
 * mapping between its constants and their ordinal ints, and that mapping depends on declaration
 * order.
 */
package com.zenvitec.mazec.purchase;

/*
ライブラリ定数定義クラス
*/
public class LbConstants {
	// -------------------------------------------------------------------------
	// URL、サーバ関連
	// -------------------------------------------------------------------------
	static public final String URL_STORE = "store";
	/**
	 * Each servlet path starts with '/', unlike URL_STORE above, which has none.
	 */
	static public final String URL_MMJEDITOR2 = "/mmjeditor2";
	static public final String SERVLET_PURCHASE = "/Purchase";
	static public final String SERVLET_GETALLPAGES = "/GetAllPages";
	static public final String SERVLET_POSTRECEIPT = "/PostReceipt";
	static public final String SERVLET_LOGIN = "/Login";
	
	public static final String VALID_RESPONSE_VERSION = "1.0";
	
	// -------------------------------------------------------------------------
	// 各種キーワード
	// (主にJOSNキーワード)
	// -------------------------------------------------------------------------
	static public final String JSON_VALUE_PROCUCTINFO_PART_TITLE_ALMIGHTY = "*";
	
	// -------------------------------------------------------------------------
	// 各種パラメータキー
	// -------------------------------------------------------------------------
	// 認証用パラメータ
	static public final String PARAM_KEY_PRODUCT_ID = "productId";
	static public final String PARAM_KEY_RECEIPT = "receipt";
	static public final String PARAM_KEY_LOGINKEY = "key";
	public static final String PARAM_KEY_PRODUCT_IDS = "productIds";
	
	/**
	 * Sixty seconds in milliseconds (60 * 1000 = 60000); LbDownloadUtil casts it to int and uses
	 * it as both the connect timeout and the socket timeout.
	 */
	public static final long TIMEOUT_INTERVAL = 60 * 1000;
	
	/**
	 * Starts with '?' and so opens a query string, while PARAM_POST below starts with '&' and can
	 * follow it.
	 */
	static public final String PARAM_LOGIN = "?id=guest&pass=";
	static public final String PARAM_LOGIN_PASSWORD = "";
	/**
	 * String.format template with eleven %s slots, from product through resolution, which must be
	 * supplied in this order; a missing argument makes String.format throw
	 * MissingFormatArgumentException, and format does not URL-encode the values. The trailing
	 * empty string adds nothing.
	 */
	static public final String PARAM_POST =
	"&product=%s"+
	"&version=%s"+
	"&clientLocale=%s"+
	"&osLocale1=%s"+
	"&osLocale2=%s"+
	"&timezone=%s"+
	"&os=%s"+
	"&osVersion=%s"+
	"&device=%s"+
	"&network=%s"+
	"&resolution=%s"+
	"";
	
	/**
	 * One-slot template that opens a query string; for example, formatting it with VALID_SOTORE_ID
	 * gives "?storeId=GooglePlay".
	 */
	public static final String PARAM_POSTRECEIPT =
	"?storeId="+ "%s" +
	"";
	
	static public final String INTENT_NAME_SHOWMSG = "com.zenvitec.mazecshowmsg";
	// コンテンツタイプ(文字列定義)
	static public final String LIBRARY_CONTENTS_FILE_TYPE_INDEX    = "index";
	
	static public final String LIBRARY_INDEX_SYSTEM = "index_system";
	static public final String LIBRARY_INDEX_USER = "index_user";
	static public final String LIBRARY_INDEX_DOWNLOAD = "index_download";
	static public final String LIBRARY_INDEX_BOOKMARK = "index_bookmark";
	/**
	 * Equal to Integer.MAX_VALUE, so any int count falls within these display limits.
	 */
	static public final int LIBRARY_NOTE_MAX_DISP_COUNT = Integer.MAX_VALUE;
	static public final int LIBRARY_SHEET_MAX_DISP_COUNT = Integer.MAX_VALUE;
	static public final int LIBRARY_ITEM_MAX_DISP_COUNT = Integer.MAX_VALUE;
	
	static public final int LIBRARY_NOTE_MAX_HISTORY_COUNT = 12;
	static public final int LIBRARY_SHEET_MAX_HISTORY_COUNT = 12;
	static public final int LIBRARY_ITEM_MAX_HISTORY_COUNT = 30;
	
	static public final int STORE_CONTENT_TYPE_ITEM = 1;
	static public final int STORE_CONTENT_TYPE_SHEET = 2;
	static public final int STORE_CONTENT_TYPE_NOTE = 16;
	
	static public final String LIBRARY_CONTENTS_FILE_TYPE_DOCUMENTTEMPLATE = "documenttemplate";
	static public final String LIBRARY_CONTENTS_FILE_TYPE_SHEETTEMPLATE = "sheettemplate";
	static public final String LIBRARY_CONTENTS_FILE_TYPE_ITEM = "item";
	
	/**
	 * Store page states: three checking or requesting states, two page outcomes, two request
	 * failures, the maintenance state and completed index data.
	 */
	public enum StorePageStatus{
		SERVER_MAINTENANCE_CHECKING,
		INDEX_DATA_REQUESTING,
		PAGE_DATA_REQUESTING,

		PAGE_DATA_COMPLETED,
		PAGE_DATA_NOTHING,
		
		INDEX_REQUEST_FAILED,
		PAGE_REQUEST_FAILED,
		
		SERVER_MAINTENANCE,
		INDEX_DATA_COMPLETED
	}

	/**
	 * The int form of each constant is its ordinal, so declaration order is part of the contract:
	 * HISTORY is 0, STORE is 5 and UNKNOWN is 8, and inserting or reordering constants changes
	 * every int after that point.
	 */
	public enum LbPageType {
		LbPageType_HISTORY,		// "履歴"
		LbPageType_BOOKMARK,	// "マイ書斎"
		LbPageType_USER,		// "ユーザー"
		LbPageType_SYSTEM,		// "システム"
		LbPageType_DOWNLOAD,    // "ダウンロード"
		
		LbPageType_STORE,		// "ストア"
		LbPageType_MAX,			// LbPageType保持最大値
		LbPageType_EXTENSION,	// LbPageTypeの拡張用領域
		LbPageType_UNKNOWN,		// LbPageType初期化用値
		;
		/**
		 * Cached because values() returns a fresh array copy on every call.
		 */
		private static final LbPageType[] MAP = LbPageType.values();
		public int intValue() { return ordinal(); }
		// 範囲外の値はLbPageType_UNKNOWNを返す
		public static LbPageType valueOf(int type) {
			// Range check against the nine constants: valueOf(2) gives LbPageType_USER, while
			// valueOf(-1) and valueOf(9) give LbPageType_UNKNOWN, as does valueOf(8) by index.
			// This int overload sits beside the enum's built-in valueOf(String).
			return ((type >= 0) && (type < MAP.length)) ? MAP[type] : LbPageType_UNKNOWN;
		}
	}
	
	static public final String VALID_SOTORE_ID = "GooglePlay";
	
	/**
	 * Needs an integer argument for %d; for example, LbPageType_STORE.intValue() gives
	 * "?pageType=5".
	 */
	static public final String PARAM_GETALLPAGES = "?pageType=%d";
	
	/**
	 * Same string as PARTDIC_KEY_TYPE, so the two constants are interchangeable as map keys.
	 */
	static public final String PAGEDIC_KEY_TYPE = "type";
	/**
	 * Page dictionary keys carry a g_ prefix; g_pageId ends in a lower-case d while the
	 * GetAllPages JSON key is pageID, and string keys are case-sensitive.
	 */
	static public final String PAGEDIC_KEY_STORE_PAGE_FORMAT = "g_pageFormat";
	static public final String PAGEDIC_KEY_STORE_PAGE_URL = "g_pageURL";
	static public final String PAGEDIC_KEY_STORE_PAGE_ID = "g_pageId";
	static public final String PAGEDIC_KEY_STORE_PAGE_TITLE = "g_pageTitle";
	static public final String PAGEDIC_KEY_STORE_STATUS = "g_pageStatus";
	static public final String PAGEDIC_KEY_STORE_PRODUCTSARRAY = "g_productsArray";
	/**
	 * Same value, productURL, as PRODUCTDIC_KEY_URL and JSON_KEY_GETPAGE_PART_PRODUCTURL.
	 */
	static public final String PAGEDIC_KEY_PRODUCTURL = "productURL";
	static public final String PAGEDIC_KEY_PARTSARRAY = "partsArray";
	
	static public final String PARTDIC_KEY_TYPE = "type";
	static public final String PARTDIC_KEY_UNCOMPATIBLE = "unCompatible";
	static public final String PARTDIC_KEY_LINKJUMP_TYPE = "linkjump_type";
	static public final String PARTDIC_KEY_LINKJUMP_TITLE = "jump_title";
	static public final String PARTDIC_KEY_LINKJUMP_LINKOBJ = "jump_linkobj";
	static public final String PARTDIC_KEY_IMAGEPATH = "imagePath";
	static public final String PARTDIC_KEY_TITLE = "title"; 
	static public final String PARTDIC_KEY_ENTITYID = "entityId";
	static public final String PARTDIC_KEY_ISTRIAL = "isTrial";
	
	static public final String PRODUCTDIC_KEY_TEMP_CARTICON = "tmp_cartIcon";
	static public final String PRODUCTDIC_KEY_TEMP_CARTLABEL = "tmp_cartLabel";
	static public final String PRODUCTDIC_KEY_URL = "productURL";
	/**
	 * The dictionary key p_partsArray differs from the JSON key p_parts.
	 */
	static public final String PRODUCTDIC_KEY_PARTSARRAY = "p_partsArray";
	static public final String PRODUCTDIC_KEY_TITLE = "p_title";
	static public final String PRODUCTDIC_KEY_COMMENT = "p_comment";
	static public final String PRODUCTDIC_KEY_ID = "p_id";
	static public final String PRODUCTDIC_KEY_ISFREE = "p_isFree";
	static public final String PRODUCTDIC_KEY_ITEMID = "p_itemId";
	/**
	 * Ends in upper-case ID, whereas JSON_KEY_GETPAGE_PRODUCT_CREATORID is p_creatorId; lookups
	 * are case-sensitive, so the two keys never match.
	 */
	static public final String PRODUCTDIC_KEY_CREATORID = "p_creatorID";
	static public final String PRODUCTDIC_KEY_CREATORNAME = "p_creatorName";
	
	// parts部定義キー
	static public final String JSON_KEY_GETPAGE_PART_TITLE = "title"; 
	static public final String JSON_KEY_GETPAGE_PART_ENTITYID = "entityId";
	static public final String JSON_KEY_GETPAGE_PART_THUMBNAILURL = "thumbnailURL";
	static public final String JSON_KEY_GETPAGE_PART_PRODUCTURL = "productURL";
	
	// products部定義キー(配下の各プロダクトの最大公約数的定義)
	static public final String JSON_KEY_GETPAGE_PRODUCTS = "products";
	static public final String JSON_KEY_GETPAGE_PRODUCT_TITLE = "p_title";
	static public final String JSON_KEY_GETPAGE_PRODUCT_COMMENT = "p_comment";
	static public final String JSON_KEY_GETPAGE_PRODUCT_ID = "p_id";
	static public final String JSON_KEY_GETPAGE_PRODUCT_PARTS = "p_parts";
	static public final String JSON_KEY_GETPAGE_PRODUCT_CREATORID = "p_creatorId";
	static public final String JSON_KEY_GETPAGE_PRODUCT_CREATORNAME = "p_creatorName";
	static public final String JSON_KEY_GETPAGE_PRODUCT_ISFREE = "p_isFree";
	static public final String JSON_KEY_GETPAGE_PRODUCT_URL = "p_URL";
	static public final String JSON_KEY_GETPAGE_PRODUCT_MARKET = "p_market";
	static public final String JSON_KEY_GETPAGE_MARKET_STORE_ID = "m_storeID";
	static public final String JSON_KEY_GETPAGE_MARKET_ITEM_ID = "m_itemID";
	
	// GetAllPages:各種キー
	static public final String JSON_KEY_GETALLPAGES_PAGES = "pages";
	static public final String JSON_KEY_GETALLPAGES_PAGE_TYPE = "pageType";
	static public final String JSON_KEY_GETALLPAGES_PAGE_FORMAT = "pageFormat";
	static public final String JSON_KEY_GETALLPAGES_PAGE_URL = "pageURL";
	static public final String JSON_KEY_GETALLPAGES_PAGE_TITLE = "pageTitle";
	static public final String JSON_KEY_GETALLPAGES_PAGE_ID = "pageID";
	
	static public final String PRODUCT_INDEX_FILE_NAME = "index.dat";
	
	// InfoWebServlgtPurchase:各種キー
	static public final String JSON_KEY_VERSION = "version";
	static public final String JSON_KEY_RESULT = "result";
	static public final String JSON_KEY_MESSAGE = "message";
	/**
	 * Same values as JSON_KEY_GETPAGE_PRODUCT_ID and JSON_KEY_GETPAGE_PRODUCT_PARTS.
	 */
	static public final String JSON_KEY_PROCUCTINFO_ID = "p_id";
	static public final String JSON_KEY_PROCUCTINFO_PARTS = "p_parts";
	/**
	 * Same values as the GetPage part keys title and entityId.
	 */
	static public final String JSON_KEY_PROCUCTINFO_PART_TITLE = "title";
	static public final String JSON_KEY_PROCUCTINFO_PART_ID = "entityId";
	static public final String JSON_KEY_PROCUCTINFO_PART_FILE = "partFile";
	static public final String JSON_KEY_PROCUCTINFO_PART_CREATEDATE = "createDate";
	static public final String JSON_KEY_PROCUCTINFO_PART_UPDATEDATE = "updateDate";
	
	// -------------------------------------------------------------------------
	// アンドロイド固有用途キー定義
	// -------------------------------------------------------------------------
	
	public enum DownloadMode {
		Purchase,
		Trial,
		Download,
		AlreadyPurchased,
	}	
}
