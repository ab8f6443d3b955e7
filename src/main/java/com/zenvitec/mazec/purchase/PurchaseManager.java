/*
 * Keeps track of which language add-ons the user owns, through one shared instance that wraps an
 * LbIabHelper billing helper and caches its last inventory. init sets up the helper and queries
 * the inventory, or queues the request while setup is still in progress. restoreProducts,
 * checkPurchaseInfomation and the purchase flow build on that result and write per-product flags
 * into LbInAppPurchaseUtils shared preferences. A finished purchase is posted as a receipt to a
 * remote servlet before it is recorded as owned. The static helpers at the end rewrite those
 * preference flags or consume purchases directly, so purchase states can be reset and replayed.
 */
package com.zenvitec.mazec.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.iab.LbIabHelper;
import com.zenvitec.mazec.purchase.iab.LbIabResult;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbProductInfo;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;
import com.zenvitec.mazec.purchase.util.CmLog;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager {

	public static final int INVENTORY_UNDONE = 0;
	public static final int INVENTORY_STARTED = 1;
	public static final int INVENTORY_FINISHED = 2;
	/**
	 * Empty Lock object used only as a monitor; it guards m_context, the setup-status check in
	 * init and reads of m_licenseInfo, and the static block creates it before the singleton.
	 */
	public static Lock s_Lock;

	boolean mSetupDone = false;

	private static PurchaseManager mSingleton = null;

	// 購入情報の同期用ロック
	static class Lock {

	}

	/**
	 * Created by setUp and cleared by dispose or by a failed setup; many callbacks test it for
	 * null to find out whether the manager was disposed while they waited.
	 */
	LbIabHelper m_Helper;
	/**
	 * Last inventory from a successful query; it stays null until the first success, and
	 * isActiveProduct then falls back to the stored preference flags.
	 */
	LbInventory m_licenseInfo;
	/**
	 * Assigned only in init's non-queued path, and setUp builds every new LbIabHelper from it, so
	 * at least one init must run before a purchase can create a helper.
	 */
	Context m_context;
	/**
	 * FIFO of init calls made while the helper reported setup status 1; each successful inventory
	 * replays and removes only the head entry, so the queue drains one request per completed
	 * query.
	 */
	protected ArrayList<InitParams> m_context_waiting_list = new ArrayList<InitParams>();

	/**
	 * Only the static block calls this, so CmTaskManager.initialize runs once per class load;
	 * dispose terminates CmTaskManager and nothing here initializes it again.
	 */
	private PurchaseManager() {
		// サービスの初期化
		CmTaskManager.initialize();
	}

	public Context getContext() {
		return m_context;
	}

	/**
	 * Never null, because the static block assigns the singleton when the class loads.
	 */
	public static PurchaseManager getInstance() {
		return mSingleton;
	}

	// 購入情報を確認し、必要に応じてリストアした後に更新情報を読み込む
	public void checkPurchaseInfomation(final Context context) {
		// The first two branches never contact the store and go straight to loading update info.
		if (LbInAppPurchaseUtils.isKindle()) {
			Log.i("Mazec","checkPurchaseInformation Kindle");
			// Kindle -> ストアに接続しない
			loadUpdateInfo(context);
		} else if (LbInAppPurchaseUtils.isPurchasedAnyMazec(context)){
			// 購入済みの場合 -> ストアに接続しない
			Log.i("Mazec","checkPurchaseInformation no googleplay");
			loadUpdateInfo(context);
		} else {
			// ストアに接続して購入情報を確認する
			Log.i("Mazec","checkPurchaseInformation connect googleplay");
			// The flag comes from the "DevAutoRestore" preference, which defaults to true and is
			// toggled by handleDummyChangeAutoRestoreSetting; when it is false this path never
			// calls loadUpdateInfo.
			if ( getAutoRestoreSetting(context) ){
				// リストアを行ない、リストアされた購入があれば購入情報を再取得してから更新情報を読み込む
				getInstance().restoreProductsAsync(context, 
						new OnRestoredListener() {
							@Override
						public void onRestoreFinished(List<LbPurchaseInfo> purchases) {
							// A non-empty list holds purchases that restoreProducts has just
							// stored, so init runs a second time to query the inventory again
							// before update info loads.
							if ( purchases != null && purchases.size() > 0) {
								init(context, new QueryInventorySucceededListener() {
									@Override
									public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv) {
										loadUpdateInfo(context);
									}
								} , true, false);
							} else {
								loadUpdateInfo(context);
							}
						}
						}, true, false );
			} else {
				// 購入確認だけ行なう
				init(context, null, true, false );
			}
		}
	}

	/**
	 * Returns the shared unmodifiable list of 13 locale codes built in the static block; the
	 * context isn't read.
	 */
	public List<String> getSupportedLanguages(Context context){
		return SUPPORTED_LANGS;
	}
	/**
	 * Walks the product IDs by index and maps each purchased one to the language at the same
	 * index. For example, owning only the Chinese ID adds both zh_CN and zh_TW, because indexes 10
	 * and 11 share that ID. Owning the all-languages ID at index 13 discards the partial list and
	 * returns every language.
	 */
	public List<String> getPurchasedLanguages(Context context){
		List<String> list = new ArrayList<String>();
		for(int i = 0; i < PRODUCTID_LIST.size(); i++){
			String productid = PRODUCTID_LIST.get(i);
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, productid)){
				if(productid.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL)){
					list.clear();
					list.addAll(SUPPORTED_LANGS);
					return list;
				}
				String value = SUPPORTED_LANGS.get(i);
				list.add(value);
			}
		}
		return list;
	}

	/**
	 * With 13 supported languages, this is true unless all 13 count as purchased, either one by
	 * one or through the all-languages pack.
	 */
	public boolean hasNotPurchasedLanguages(Context context) {
		return (getPurchasedLanguages(context).size() < getSupportedLanguages(context).size());
	}


	// セットアップ中の場合は待ちリストに積み、購入情報の取得完了後に順に処理する
	public void init(final Context context,
			final QueryInventorySucceededListener listener,
			final boolean getProductDetails, final boolean showInitFailedMessage) {
		// The status check and the m_context assignment share the lock, so a call that arrives
		// during setup is queued and does not replace the context that setup is using.
		synchronized (s_Lock) {
			if (m_Helper != null
					&& m_Helper.getSetupStatus() == 1) {
				m_context_waiting_list.add(new InitParams(context, listener,
						getProductDetails, showInitFailedMessage));
				return;
			}
			m_context = context;
		}

		// Listener that's called when we finish querying the items and subscriptions we own
		LbIabHelper.QueryInventoryFinishedListener gotInventoryListener = new LbIabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(LbIabResult result,
					LbInventory inv) {
				CmLog.debug("[PurchaseManager] Query inventory finished.");

				// On failure the caller's listener is not called and the waiting list is not
				// drained, so queued requests wait for a later success.
				if (result.isFailure() || inv == null) {

					CmLog.debug("[PurchaseManager] Failed to query inventory: %d",
							result.getResponse());
					if (showInitFailedMessage
							&& context instanceof FragmentActivity) {
						LbInAppPurchaseUtils
								.showInvalidAccountMessageForRestore((FragmentActivity) context);
					}
					return;
				}

				// The comparison must happen before m_licenseInfo is overwritten; only a real
				// change marks the language resources for reload.
				boolean isSamePurchaseInfo = LbInAppPurchaseUtils.samePurchaseInfo(m_licenseInfo, inv);
				m_licenseInfo = inv;
				if (listener != null) {
					listener.onQueryInventorySucceeded(result, inv);
				}
				if ( !isSamePurchaseInfo ) {
					CmLog.info("[PurchaseManager]purchase info changed. call setNeedReload.");
					LangResouceManager.getInstance(context).setNeedReload();
				}
				// The head entry is replayed through init before it is removed, and each replay's
				// own success replays the next one.
				if (m_context_waiting_list.size() > 0) {
					InitParams params = m_context_waiting_list.get(0);
					init(params.m_ctx, params.m_listener, params.m_getDetails,
							params.m_showMessage);
					m_context_waiting_list.remove(0);
				}

			}
		};

			// Listener that's called when setup is finished
			LbIabHelper.OnIabSetupFinishedListener setupFinishedListener = new LbIabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(LbIabResult result) {
					CmLog.debug("[PurchaseManager] Setup finished.");

					// A null result counts as success; setUp passes null when the helper is
					// already set up, so the inventory query follows at once.
					if (result != null && !result.isSuccess()) {
						// Oh noes, there was a problem.
						CmLog.debug("[PurchaseManager] Problem setting up in-app billing: %d", result.getResponse());
						if (showInitFailedMessage
								&& context instanceof FragmentActivity) {
							LbInAppPurchaseUtils
									.showInvalidAccountMessageForRestore((FragmentActivity) context);
						}
						return;
					}

					// Have we been disposed of in the meantime? If so, quit.
					if (m_Helper == null) {
						return;
					}

					// IAB is fully set up. Now, let's get an inventory of stuff we own.
					m_Helper.queryInventoryAsync(getProductDetails, PRODUCTID_LIST, gotInventoryListener);
				}
			};
			// setUp either calls the listener synchronously, when setup is already done, or starts
			// asynchronous setup on a new helper.
			setUp(setupFinishedListener);
	}

	// 対応言語、購入情報、言語リソースの状態から、言語が有効かどうかを取得する
	public static boolean isAvailableProduct(Context context, String product) {
		// A purchase flag always wins. Otherwise a language product counts as available when its
		// language resources are installed. The all-languages ID, and any ID with no language,
		// depend only on the purchase flag.
		boolean bPurchased = LbInAppPurchaseUtils.isPurchaseProduct(context, product);
		boolean bInstalled = false;
		if(!bPurchased && !product.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL)){
			final String lang = getLangFromProductId(product);
			if(lang != null){
				bInstalled = LangResouceManager.getInstance(context).isAvailable(lang, false, true);
			}
			bPurchased = bInstalled;
		}

		return bPurchased;
	}

	/**
	 * Delegates to the download manager with a null second argument and returns its map unchanged.
	 */
	public static LinkedHashMap<String, String> checkUpdateInfo(final Context context){
		LinkedHashMap<String, String> result = null;
		result = NtDownloadManagerForMazecDic.getUpdateInfo(context, null);
		return result;
	}

	public static void loadUpdateInfo(final Context context){
		NtDownloadManagerForMazecDic.loadUpdateInfo(context);
	}

	// SUPPORTED_LANGSとindexで対応する商品IDのリスト(末尾はALL言語パック)
	private static List<String> PRODUCTID_LIST;

	static {
		// The two lists are filled in step so that index i of the product IDs belongs to index i
		// of the languages. The all-languages ID is appended last and has no language, which
		// leaves the product list one entry longer (14 against 13).
		List<String> Temp_SUPPORTED_LANGS = new ArrayList<String>();
		List<String> Temp_PRODUCTID_LIST = new ArrayList<String>();
		
		// 対応言語リスト
		Temp_SUPPORTED_LANGS.add("ja_JP");// [0] 日本語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA);
		Temp_SUPPORTED_LANGS.add("en_US");// [1] 英語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		Temp_SUPPORTED_LANGS.add("es_ES"); // [2] スペイン語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES);
		Temp_SUPPORTED_LANGS.add("fr_FR"); // [3] フランス語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR);
		Temp_SUPPORTED_LANGS.add("de_DE"); // [4] ドイツ語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE);
		Temp_SUPPORTED_LANGS.add("it_IT"); // [5] イタリア語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT);
		Temp_SUPPORTED_LANGS.add("nl_NL"); // [6] オランダ語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL);
		Temp_SUPPORTED_LANGS.add("pt_BR"); // [7] ブラジルポルトガル語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT);
		Temp_SUPPORTED_LANGS.add("pl_PL"); // [8] ポーランド語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL);
		Temp_SUPPORTED_LANGS.add("ru_RU"); // [9] ロシア語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU);
		Temp_SUPPORTED_LANGS.add("zh_CN"); // [10] 中国語(簡体字)
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH); // 簡体字・繁体字とも同じID
		Temp_SUPPORTED_LANGS.add("zh_TW"); // [11] 中国語(繁体字)
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH);// 簡体字・繁体字とも同じID
		Temp_SUPPORTED_LANGS.add("ko_KR"); // [12] 韓国語
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO);
		Temp_PRODUCTID_LIST.add(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL); // [13] ALL言語パック
		
		// Both lists are wrapped as unmodifiable so that the index pairing can't change at run
		// time.
		SUPPORTED_LANGS = Collections.unmodifiableList(Temp_SUPPORTED_LANGS);
		PRODUCTID_LIST = Collections.unmodifiableList(Temp_PRODUCTID_LIST);
		// The lock and the lists must exist before the singleton is created, because the instance
		// methods rely on them immediately.
		s_Lock = new Lock();
		mSingleton = new PurchaseManager();
	}// static
	/**
	 * This is declared after the static block and has no initializer, so the value assigned in the
	 * block is kept.
	 */
	private static List<String> SUPPORTED_LANGS;

	/**
	 * Returns the language at the first index whose product ID matches. The Chinese ID therefore
	 * always maps to zh_CN, and the all-languages ID (index 13) maps to null because 13 is not
	 * below the language count.
	 */
	private static String getLangFromProductId(String productId) {
		int count = -1;
		for (int i = 0; i < PRODUCTID_LIST.size(); i++) {
			if (PRODUCTID_LIST.get(i).equals(productId)) {
				count = i;
				break;
			}
		}
		String lang_index = null;
		if (count >= 0 && count < SUPPORTED_LANGS.size()) {
			lang_index = SUPPORTED_LANGS.get(count);
		}
		return lang_index;
	}

	/**
	 * Synchronized on the instance rather than on s_Lock, so concurrent setUp calls are serialized
	 * against each other and against dispose.
	 */
	private synchronized void setUp(
			LbIabHelper.OnIabSetupFinishedListener setupFinishedListener) {
		if (m_Helper != null && m_Helper.isSetupDone()) {
			CmLog.debug("[PurchaseManager] set up is done.");
			if (setupFinishedListener != null) {
				setupFinishedListener.onIabSetupFinished(null);
			}
		} else {
			try {
				// Every call that finds no finished setup replaces m_Helper with a fresh helper
				// built from m_context.
				m_Helper = new LbIabHelper(m_context, getPublicKey());
				m_Helper.startSetup(setupFinishedListener);
			} catch (IllegalStateException ex) {
				// In this case the newly constructed helper stays in m_Helper.
				CmLog.debug("[PurchaseManager] purchase process is working.", ex);
			} catch (Exception ex) {
				CmLog.debug("[PurchaseManager] initialize FAILED!!", ex);
				// Any other failure clears the helper, so purchase callbacks see null and show the
				// invalid-account message.
				m_Helper = null;
			}
		}
	}

	/**
	 * The joined string is passed to the LbIabHelper constructor in setUp; each part is decoded
	 * with its own index, 1 to 3, and the parts must stay in this order.
	 */
	public String getPublicKey() {
		// 3つの部分をそれぞれ復号して連結する
		String tempBase64EncodedPublicKey1 = "";
		tempBase64EncodedPublicKey1 += LbInAppPurchaseUtils.decodeKey(
				"NJJCJkBOChlriljH:x1CBRFGBBPDBR9BNJJCDhLDBRFBiWR8PhH{BMn4VV,z2wjSr4X4Yl1R6Uhy7RD0dZZj3j1iQsCuRzYcngKy7mNeVV8bkyrxyLYsudyHe[t8XV,I6h4z2Eodj",
				1);
		tempBase64EncodedPublicKey1 += LbInAppPurchaseUtils.decodeKey(
				"64rWkT5LoQFpNOn;d{pItsYZMX8nks\uffe5{QnK:e6y1I9t:Jl-Tpl{MtgJ3eFYyleszUu9uyg7Ytzt8kykWyqHOE2ki-8VtY6FISmwGylmvhcn\uffe5joKjRzTUx9qo1rxz1HwD[ThEQLz3:",
				2);
		tempBase64EncodedPublicKey1 += LbInAppPurchaseUtils.decodeKey(
				"9yfppyihH{7Q:TN96jSn\uffe5khDqLkpjlt<M7Qh2KDd;[.J3eeUiIyjnVD.z]VQmp2hIRe3}TRLEjVNx8yszx.X<[eHUMkmJfXtDpwD7.jL.dxrWREzLGDTDE",
				3);

		return tempBase64EncodedPublicKey1;
	}

	/**
	 * After this, the next init or purchase builds a new helper through setUp, but CmTaskManager
	 * stays terminated.
	 */
	public synchronized void dispose() {
		if (m_Helper != null) {
			m_Helper.dispose();
			m_Helper = null;
		}
		CmTaskManager.terminate();
	}

	public static void disposeIfExists() {
		if (mSingleton != null) {
			mSingleton.dispose();
		}
	}

	/**
	 * False when no helper exists, for example before the first init or after dispose.
	 */
	public boolean hasIncompletePurchases() {
		return (m_Helper != null && m_Helper.hasIncompletePurchases());
	}

	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (m_Helper != null) {
			m_Helper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the form fields: pairs parsed from LbInAppPurchaseUtils.postParameter, then the store
	 * ID, the receipt string, the SKU and a comma list of the locally stored product IDs. Nothing
	 * is sent when purchase is null.
	 */
	public void postReceiptToZenviTecServer(Activity act,
			LbPurchaseInfo purchase,
			LbIabHelper.OnConsumeFinishedListener consumedListener) {
		if (purchase != null) {
			String productId = purchase.getSku();
			String receipt = purchase.toReceiptString();

			String url = LbInAppPurchaseUtils.storeURL("/PostReceipt");
			ArrayList<NameValuePair> paramDic = new ArrayList<NameValuePair>();
			this.addParams(paramDic, LbInAppPurchaseUtils.postParameter(act));
			paramDic.add(new BasicNameValuePair("storeId", "GooglePlay"));
			paramDic.add(new BasicNameValuePair("receipt", receipt));
			paramDic.add(new BasicNameValuePair("productId", productId));
			paramDic.add(new BasicNameValuePair("productIds",
					purchasedProductIdsString(act)));
			CmLog.debug("[PurchaseManager] URL=%s", url);
			CmLog.debug("[PurchaseManager] %s", paramDic.toString());
			
			PostServletTask postReceiptTask = new PostServletTask(
					url, paramDic, purchase, consumedListener);
			CmLog.debug("[PurchaseManager] PostReceiptToZenviTecServer");

			try {
				// execute only enqueues a handler message, so this catch covers the enqueue;
				// errors in the HTTP work are handled later inside handleMessage.
				postReceiptTask.execute();
				
			} catch (Exception e) {
				CmLog.debug(
						"[PurchaseManager] exception in PostReceipt : %s",
						e.toString());
				
			}
		}
	}

	/**
	 * Carries one receipt post and its listener; the request runs when the handler processes the
	 * message that execute sends.
	 */
	class PostServletTask {
		String m_url = null;
		ArrayList<NameValuePair> m_paramDic = null;
		LbPurchaseInfo m_purchase = null;
		LbIabHelper.OnConsumeFinishedListener m_consumedListener = null;

		public PostServletTask(String url,
				ArrayList<NameValuePair> paramDic, LbPurchaseInfo purchase,
				LbIabHelper.OnConsumeFinishedListener consumedListener) {
			m_paramDic = paramDic;
			m_consumedListener = consumedListener;
			m_purchase = purchase;
			m_url = url;
		}

		public void execute() {
			m_postServletHandler.sendEmptyMessage(0);
		}

		/**
		 * The no-argument Handler binds to the looper of the thread that constructs the task, and
		 * the HTTP call below runs on that thread and blocks it for as long as the timeouts allow.
		 */
		Handler m_postServletHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String resultJson = null;
				
				try{
					HttpClient http = new DefaultHttpClient();
					HttpParams httpparams = http.getParams();
					// 60000 ms, so up to 60 seconds to connect and another 60 seconds between
					// reads.
					HttpConnectionParams.setConnectionTimeout(httpparams, 60000);
					HttpConnectionParams.setSoTimeout(httpparams, 60000);
					HttpPost method = new HttpPost(PostServletTask.this.m_url);
					method.setEntity(new UrlEncodedFormEntity(PostServletTask.this.m_paramDic, "UTF-8"));
					HttpResponse response = http.execute(method);
					HttpEntity entity = response.getEntity();
					InputStream is = entity.getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					String s;
					// Lines are joined without separators, which is harmless for a single JSON
					// object.
					while ((s = reader.readLine()) != null) {
					  sb.append(s);
					}
					is.close();
					reader.close();
					resultJson = sb.toString();
				}catch(Exception ex){
					CmLog.warn("[PurchaseManager] PostServlet FAILED!!%s",ex.toString());
				}
				
				CmLog.debug("[PurchaseManager] PostReceiptToZenviTecServer onPostExecute.");
				CmLog.debug("[PurchaseManager] result=%s", resultJson);
				// Only a parsed "result" of "2" ends in failure code 6. A missing response, an
				// exception or unparsable JSON all fall through to the success report below.
				if (m_purchase != null) {
					if (resultJson != null) {
						Map<String, Object> map = null;
						try {
							map = LbInAppPurchaseUtils
									.createMapFromJson(new JSONObject(
											resultJson));
						} catch (JSONException e) {
							CmLog.warn("[PurchaseManager] PostReceiptServlet FAILED!!\r\n%s", e);
						}
						// result が "2" の場合はレシート検証失敗
						if (map != null && map.get("result").equals("2")) {
							CmLog.warn("[PurchaseManager] PostReceiptServlet Verification FAILED!!");
							CmLog.warn("[PurchaseManager] result=%s", resultJson);
							if (m_consumedListener != null) {
								LbIabResult result2 = new LbIabResult(
										6, 
										"PostReceipt failed.");
								m_consumedListener.onConsumeFinished(m_purchase, result2);
							}
							return;
						}
					}
					// Products are not consumed here; the listener is told code 0 directly, and
					// purchaseProduct's consumed listener then records the purchase.
					String productId = m_purchase.getSku();
					// currently all items in zenvitec are not consumable
					// so call listener directly
					CmLog.debug("[PurchaseManager] no consumable item : %s", productId);
					if (m_consumedListener != null) {
						LbIabResult result = new LbIabResult(0,
								"PostReceipt success.");

						m_consumedListener.onConsumeFinished(m_purchase,
								result);
					}
				}
			}

		};// Handler
	}// class PostServletTask

	/**
	 * Splits "a=1&b=2" into the pairs (a,1) and (b,2). Empty segments and segments without a
	 * value, such as "c" or "c=", are skipped, and "d=1=2" keeps only (d,1).
	 */
	private void addParams(ArrayList<NameValuePair> paramDic,
			String postParameter) {
		if (postParameter == null || postParameter.length() == 0) {
			return;
		}

		String[] paramPairs = postParameter.split("&");
		for (int i = 0; i < paramPairs.length; i++) {
			if (paramPairs[i] != null && paramPairs[i].length() != 0) {
				String[] cols = paramPairs[i].split("=");
				if (cols.length >= 2) {
					paramDic.add(new BasicNameValuePair(cols[0], cols[1]));
				}
			}
		}
	}

	/**
	 * Joins the suffix of every stored key starting with "PurchaseProduct:", whatever its stored
	 * value; for example, keys for x and y give "x,y". Any exception yields whatever was built so
	 * far, possibly an empty string.
	 */
	protected static String purchasedProductIdsString(Context context) {
		StringBuilder buf = new StringBuilder();
		try {
			SharedPreferences storage = LbInAppPurchaseUtils
					.getSharedPreferences(context);
			Map<String, String> map = (Map<String, String>) storage.getAll();

			int length = 0;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith("PurchaseProduct:")) {
					if (length > 0) {
						buf.append(",");
					} else {
						// The prefix length is set on the first match, so every later match is
						// preceded by a comma.
						length = "PurchaseProduct:".length();
					}
					buf.append(key.substring(length));
				}
			}
			CmLog.debug("[PurchaseManager] purchasedProductIdsString = %s",buf.toString());
		} catch (Exception e) {
			CmLog.debug("PurchaseManager#purchasedProductIdsString : %s",
					e.toString());
		}
		return buf.toString();
	}

	/**
	 * Null until a stored inventory has details for this product ID.
	 */
	public String getProductFormattedPrice(String productId) {
		String price = null;
		synchronized (s_Lock) {
			if (m_licenseInfo != null) {
				LbProductInfo detail = m_licenseInfo
						.getProductInfo(productId);
				if (detail != null) {
					price = detail.getPrice();
				}
			}
		}
		return price;
	}

	/**
	 * Same lookup as the price, returning the title instead; null under the same conditions.
	 */
	public String getProductTitle(String productId) {
		String title = null;
		synchronized (s_Lock) {
			if (m_licenseInfo != null) {
				LbProductInfo detail = m_licenseInfo
						.getProductInfo(productId);
				if (detail != null) {
					title = detail.getTitle();
				}
			}
		}
		return title;
	}

	/**
	 * Null arguments give false. Before any inventory arrives, the stored "PurchaseProduct:" flag
	 * decides; afterwards only the inventory counts, even if the stored flag disagrees.
	 */
	public boolean isActiveProduct(Context context,String productId) {
		boolean value = false;
		synchronized (s_Lock) {
			if (productId == null || context == null) {
				value = false;
			} else if (m_licenseInfo == null) {
					// 購入情報が未取得の場合は保存済みの購入フラグを参照する
					CmLog.debug("isActiveProduct: licenseinfo is null. productId=" + productId);
					SharedPreferences storage = LbInAppPurchaseUtils
							.getSharedPreferences(context);
					if (storage != null) {
						value = storage.getBoolean("PurchaseProduct:"
								+ productId, false);
					}
			} else {
				value = m_licenseInfo.hasPurchase(productId);
			}
		}

		return value;
	}

	/**
	 * Return codes of purchaseProduct.
	 */
	public class Result {
		public final static int PURCHASED = 0;
		public final static int ALREADY_PURCHASED = 1;
		public final static int CANCEL = 2;
	}

	
	/**
	 * Builds a purchase-like JSON string whose purchaseTime and purchaseToken both come from the
	 * same current millisecond value.
	 */
	private String getDebugResponseJsonStr(String purchase_product_id) 
			throws JSONException {
		Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
		dataMap.put("orderId", "0");
		dataMap.put("packageName", "com.zenvitec.mazec");
		dataMap.put("productId", purchase_product_id);
		long time = new Date().getTime();
		dataMap.put("purchaseTime", time);
		dataMap.put("purchaseToken", Long.toString(time));

		JSONObject json = new JSONObject(dataMap);
		return json.toString();
	}
	
	public int purchaseProduct(final String productId,
			final OnPurchaseSucceededListener purchaseSucceededListener,
			final FragmentActivity act) {
		// This starting value equals Result.CANCEL and is returned unchanged in the offline and
		// null-product branches.
		int value = 2; // cancel

		// 消費結果を受け取るリスナー
		LbIabHelper.OnConsumeFinishedListener consumedListener = new LbIabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(LbPurchaseInfo purchase,
					LbIabResult consumeResult) {
				if (consumeResult != null && consumeResult.isSuccess()) {
					CmLog.debug("[PurchaseManager] consume success. productId=%s",
							purchase.getSku());
					afterPurchaseProductExec(act,purchase.getSku());
					if (purchaseSucceededListener != null) {
						LbIabResult result = new LbIabResult(0,
								"purchase success.");
						purchaseSucceededListener.onPurchaseSucceeded(result,
								purchase);
					}

				} else if (purchase != null && consumeResult != null) {
					CmLog.debug("[PurchaseManager] consume failed. productId=%s, response=%d, message=%s",
							purchase.getSku(), consumeResult.getResponse(), consumeResult.getMessage());
				}
			}
		};

		// 購入結果を受け取るリスナー
		LbIabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new LbIabHelper.OnIabPurchaseFinishedListener() {
			@Override
			public void onIabPurchaseFinished(LbIabResult result,
					LbPurchaseInfo purchase) {
				// Dialogs use the activity that CmTaskManager holds when the callback fires, not
				// the act argument.
				FragmentActivity activity =  CmTaskManager.getInstance().getActivity();
				if (result == null || result.isFailure() || purchase == null) {
					CmLog.debug("[PurchaseManager] purchase failed. response=%s",
							LbIabHelper.getResponseDesc(result.getResponse()));
					if (result.getResponse() == -1005) {
						// user canceled purchase
						CmLog.debug("[PurchaseManager] purchase canceled.");
					} else if (result.getResponse() == 7) {
						// already owned
						if (activity != null) {
							LbInAppPurchaseUtils
									.showAlreadyPurchasedMessage(activity);
						}
					} else {
						CmLog.debug("[PurchaseManager] purchase failed.");
						if (m_Helper == null) {
							CmLog.debug("[PurchaseManager] User account is not valid.");
							if (activity != null) {
								LbInAppPurchaseUtils
										.showInvalidAccountMessage(activity);
							}
						} else {
							if (activity != null) {
								LbInAppPurchaseUtils
										.showPurchaseFailedMessage(activity);
							}
						}
					}
				} else {
					String productId = purchase.getSku();
					// A purchase with an empty signature is never posted or recorded; the user
					// only sees the failure message.
					if (purchase.getSignature() == null
							|| purchase.getSignature().length() == 0) {
						CmLog.debug("[PurchaseManager] signature is null. : productId = %s", productId);
						if (activity != null) {
							LbInAppPurchaseUtils
									.showPurchaseFailedMessage(activity);
						}
					} else {
						CmLog.debug("[PurchaseManager] #onIabPurchaseFinished Purchase successful.");
						// レシートをサーバーに送信する
						postReceiptToZenviTecServer(act, purchase,
								consumedListener);
						CmLog.debug("[PurchaseManager] committed to zenvitec server.");
					}
				}
			}
		};

		FragmentActivity activity =  CmTaskManager.getInstance().getActivity();

		// 既に購入済みかどうかをチェック
		if (LbInAppPurchaseUtils.isMazecProduct(productId)
				&& isActiveProduct(act, productId)) {
			// A product that is already active is recorded again, and ALREADY_PURCHASED is
			// returned without contacting the store.
			CmLog.debug("[PurchaseManager] Already Purchased!! : productId = %s", productId);
			afterPurchaseProductExec(act, productId);
			value = Result.ALREADY_PURCHASED;
		} else if (!LbInAppPurchaseUtils.isNetworkAvailable(act)) {
			CmLog.debug("[PurchaseManager] offline : productId = %s", productId);
			LbInAppPurchaseUtils.showOfflineMsg(act,
					RHelper.getResource("string.purchase_title_purchase"), null);
		} else if (productId == null) {
			CmLog.debug("[PurchaseManager] inivalid productId : productId = %s", productId);
			if (activity != null) {
				LbInAppPurchaseUtils.showPurchaseFailedMessage(activity);
			}

		} else {
			// 購入処理
			CmLog.debug("[PurchaseManager] purchase release version.");

			final String prodId = productId;
			// Listener that's called when setup is finished
			LbIabHelper.OnIabSetupFinishedListener setupFinishedListener = new LbIabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(LbIabResult result) {
					CmLog.debug("[PurchaseManager] Setup finished.");

					// This also stops when the helper was cleared while setup was running.
					if ((result != null && !result.isSuccess()) || m_Helper == null) {
						// Oh noes, there was a problem.
						CmLog.debug("[PurchaseManager] Problem setting up in-app billing: %d", result.getResponse());
						if (activity != null) {
							LbInAppPurchaseUtils.showInvalidAccountMessage(activity);
						}
						return;
					}

					// IAB is fully set up. Now, launch the purchase flow.
					try {
						m_Helper.launchPurchaseFlow(act, prodId, 1, purchaseFinishedListener);
					} catch (IllegalStateException ex) {
						if (activity != null) {
							LbInAppPurchaseUtils.showPurchaseFailedMessage(activity);
						}
					}
				}
			};

			CmLog.debug("[PurchaseManager] purchase start. : productId = %s", productId);
			setUp(setupFinishedListener);
			// PURCHASED only means the setup and purchase flow were started; the real outcome
			// arrives later through the listeners above.
			value = Result.PURCHASED;
		}
		return value;
	}

	public static void afterPurchaseProductExec(Context context, String productId){
		afterPurchaseProductExec(context,productId, true);
	}

	/**
	 * Stores the purchase flag first, then runs the per-product unlock step.
	 */
	public static void afterPurchaseProductExec(Context context, String productId, boolean bPurchasedMessage){

		CmLog.debug("[PurchaseManager] #afterPurchaseProductExec : productId = %s", productId);
		LbInAppPurchaseUtils.purchasedProduct(context, productId);
		unlockFunction(productId, bPurchasedMessage);
	}
	
	public static void unlockFunction(String productId) {
		unlockFunction(productId, true);
	}

	/**
	 * Both listed products take empty branches and other IDs match none, so no extra action
	 * follows a purchase.
	 */
	public static void unlockFunction(String productId, boolean bPurchasedMessage){

		// 個別機能LOCK解除処理
		if(productId.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA)){
			// 個別機能なし
		}else if(productId.equals(LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN)){
			// 個別機能なし

		}
	}


	/**
	 * Restoring waits for a successful inventory query from init; on failure the restore listener
	 * is never called.
	 */
	public void restoreProductsAsync(final Context context,
			final OnRestoredListener restoredListener, final boolean getProductDetails, final boolean showInitFailedMessage) {
		CmLog.debug("[PurchaseManager] #restoreProductsAsync");

		init(context, new QueryInventorySucceededListener() {
			@Override
			public void onQueryInventorySucceeded(LbIabResult result,
					LbInventory inv) {
				PurchaseManager.this.restoreProducts(context, inv, restoredListener);
			}},getProductDetails, showInitFailedMessage);
	}

	/**
	 * Does nothing, and notifies no one, when there is no helper or no inventory.
	 */
	public void restoreProducts(Context context, LbInventory inv,
			OnRestoredListener restoredListener) {
		if ((m_Helper != null) && (inv != null)) {
			List<LbPurchaseInfo> purchases = inv.getAllPurchases();
			SharedPreferences storage = LbInAppPurchaseUtils
					.getSharedPreferences(context);

			// 未保存の購入を購入済みとして保存し、リストア対象として集める
			List<LbPurchaseInfo> unconsumable_purchases = new ArrayList<LbPurchaseInfo>();

			for (LbPurchaseInfo p : purchases) {
				String productId = p.getSku();
				// A missing flag counts as false, so only purchases not yet stored locally are
				// saved and reported as restored.
				if (storage.getBoolean("PurchaseProduct:" + productId, false) == false) {
					LbInAppPurchaseUtils.purchasedProduct(
							context, productId);
					unconsumable_purchases.add(p);
				}
			}

			// キャンセルされたアイテムを削除
			LbInAppPurchaseUtils.removeCanceledProducts(context, purchases);

			List<LbIabResult> results = new ArrayList<LbIabResult>();
			if (unconsumable_purchases.size() > 0) {
				for (LbPurchaseInfo p : unconsumable_purchases) {
					results.add(new LbIabResult(0, "Unconsumable item : "
							+ p.getSku()));
				}
			}
			// The listener may receive an empty list when every owned purchase was already stored.
			if (restoredListener != null) {
				restoredListener.onRestoreFinished(unconsumable_purchases);
			}

			// 購入処理中リストをクリア
			clearIncompletePurchases();
		}
	}

	/**
	 * Matches the purchase and result lists by index and records each product whose consume
	 * succeeded, without the purchased message.
	 */
	protected class RestoreConsumeListener implements
			LbIabHelper.OnConsumeMultiFinishedListener {
		OnRestoredListener m_restoredListener = null;
		Context m_context = null;

		public RestoreConsumeListener(Context context,
				OnRestoredListener restoredListener) {
			m_restoredListener = restoredListener;
		}

		@Override
		public void onConsumeMultiFinished(List<LbPurchaseInfo> purchases,
				List<LbIabResult> results) {
			ArrayList<LbPurchaseInfo> restored_purchases = new ArrayList<LbPurchaseInfo>();

			for (int i = 0; i < results.size(); i++) {
				if (results.get(i).isSuccess()) {
					LbPurchaseInfo p = purchases.get(i);
					restored_purchases.add(p);
					String productId = p.getSku();
					afterPurchaseProductExec(m_context,productId,false);
				}
			}

			if (m_restoredListener != null) {
				m_restoredListener.onRestoreFinished(restored_purchases);
			}
		}
	}

	/**
	 * Queries without product details, then consumes every owned purchase and passes the results
	 * to the caller's listener.
	 */
	public void resetPurchasesAsync(final Context context,
			final LbIabHelper.OnConsumeMultiFinishedListener consumeListener,
			final boolean showInitFailedMessage) {
		CmLog.debug("[PurchaseManager] #restoreProductsAsync");

		init(context, new QueryInventorySucceededListener() {
			@Override
			public void onQueryInventorySucceeded(LbIabResult result,
					LbInventory inv) {
				if ((m_Helper != null) ) {
					List<LbPurchaseInfo> purchases = inv.getAllPurchases();
					m_Helper.consumeAsync(purchases,consumeListener);
				}
			}},false, showInitFailedMessage);
	}

	/**
	 * Same as above for a single product ID; the purchase looked up from the inventory goes to
	 * consumeAsync unchanged.
	 */
	public void resetPurchaseAsync(final Context context,
			final LbIabHelper.OnConsumeFinishedListener consumeListener, final String productId,
			final boolean showInitFailedMessage) {
		CmLog.debug("[PurchaseManager] #restoreProductsAsync");

		init(context, new QueryInventorySucceededListener() {
			@Override
			public void onQueryInventorySucceeded(LbIabResult result,
					LbInventory inv) {
				if ((m_Helper != null) ) {
					LbPurchaseInfo purchase = inv.getPurchase(productId);
					m_Helper.consumeAsync(purchase,consumeListener);
				}
			}},false, showInitFailedMessage);
	}
	/**
	 * Called only after a successful query, once m_licenseInfo holds the new inventory.
	 */
	public interface QueryInventorySucceededListener {
		public void onQueryInventorySucceeded(LbIabResult result, LbInventory inv);
	}

	public interface OnPurchaseSucceededListener {
		public void onPurchaseSucceeded(LbIabResult result,
				LbPurchaseInfo purchase);
	}

	public interface OnRestoredListener {
		public void onRestoreFinished(List<LbPurchaseInfo> results);
	}


	// ----------------------------------------------------------------------
	// Local helper method
	// -
	// ----------------------------------------------------------------------

	public void clearIncompletePurchases() {
		if (m_Helper != null) {
			m_Helper.clearIncompletePurchases();
		}
	}

	/**
	 * Defaults to true when the preference was never written.
	 */
	public boolean getAutoRestoreSetting(final Context context) {
		SharedPreferences storage = LbInAppPurchaseUtils
				.getSharedPreferences(context);
		boolean bValue = storage.getBoolean("DevAutoRestore", true);
		return bValue;
	}

	// ----------------------------------------------------------------------
	// Debug helpers for purchase
	// -
	// ----------------------------------------------------------------------
	private class InitParams {
		/**
		 * Holds the four init arguments so that a queued request can be replayed unchanged once
		 * the current query succeeds.
		 */
		Context m_ctx;
		boolean m_getDetails;
		boolean m_showMessage;
		QueryInventorySucceededListener m_listener;

		public InitParams(Context c, QueryInventorySucceededListener l,
				boolean getDetails, boolean showMsg) {
			m_ctx = c;
			m_showMessage = showMsg;
			m_getDetails = getDetails;
			m_listener = l;
		}
	}

	/**
	 * Removes all purchase and restore-marker flags, then consumes every owned purchase and
	 * confirms in a dialog once consumption finishes.
	 */
	public static void handleDummyNotPurchaseProduct(final FragmentActivity context,
			final DialogInterface.OnClickListener listener) {
		SharedPreferences storage = LbInAppPurchaseUtils
				.getSharedPreferences(context);
		SharedPreferences.Editor edit = storage.edit();
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) storage.getAll();

		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = entry.getKey();

			if (key.startsWith("PurchaseProduct:") ||
					key.startsWith("DevRestoreProducts:")) {
				edit.remove(key);
			}
		}
		// The local flags are committed first, so checks such as isActiveProduct fall back to
		// false while the consume is still pending, as long as no inventory is cached.
		edit.commit();

		getInstance().resetPurchasesAsync(context, new LbIabHelper.OnConsumeMultiFinishedListener() {
			@Override
			public void onConsumeMultiFinished(List<LbPurchaseInfo> purchases,
					List<LbIabResult> results) {
				LbInAppPurchaseUtils.confirmDialog(context,
						"すべてを未購入の状態に戻しました。", "買っていないことにしました！", listener);
			}
		}, true);
		// This runs right after the consume is scheduled, not after it completes.
		getInstance().clearIncompletePurchases();
	}

	/**
	 * Setting the flag to false makes the next restoreProducts treat the product as unsaved and
	 * report it as restored again.
	 */
	public static void handleDummyProductRestore(final FragmentActivity context, final String productId,
			final DialogInterface.OnClickListener listener) {
		SharedPreferences storage = LbInAppPurchaseUtils
				.getSharedPreferences(context);
		SharedPreferences.Editor edit = storage.edit();
		edit.putBoolean("PurchaseProduct:" + productId, false);
		edit.putBoolean("DevRestoreProducts:" + productId, true);
		edit.commit();

		String title = "購入情報のリストア";
		String message = productId + "\r\nをリストア対象に追加しました。";
		LbInAppPurchaseUtils.confirmDialog(context, message, title, listener);
	}

	/**
	 * Flips the flag read by getAutoRestoreSetting, so the next checkPurchaseInfomation takes the
	 * other branch; the message reflects the new state.
	 */
	public static void handleDummyChangeAutoRestoreSetting(final FragmentActivity context) {

		SharedPreferences storage = LbInAppPurchaseUtils
				.getSharedPreferences(context);
		SharedPreferences.Editor edit = storage.edit();
		boolean cur = storage.getBoolean("DevAutoRestore", true);
		edit.putBoolean("DevAutoRestore", !cur);
		edit.commit();
		String title = "購入情報のリストア";
		String message = String.format("アプリ起動時の購入自動リストアを%s", cur ? "止めます" : "行います");
		LbInAppPurchaseUtils.confirmDialog(context, message, title, null);
	}

	/**
	 * Consumes only the given SKU, then shows a confirmation dialog once consumption finishes.
	 */
	public static void handleDummyCancelSku(final FragmentActivity context,
			final DialogInterface.OnClickListener listener, final String sku) {
		getInstance().resetPurchaseAsync(context, new LbIabHelper.OnConsumeFinishedListener() {
			@Override
			public void onConsumeFinished(LbPurchaseInfo purchases,
					LbIabResult results) {
				LbInAppPurchaseUtils.confirmDialog(context,
						"フランス語をキャンセルしました。", "キャンセルしました！", listener);
			}
		}, sku, true);
		getInstance().clearIncompletePurchases();
	}

	/**
	 * Does nothing unless the SKU is currently marked as purchased.
	 */
	public static void handleDummyRestoreFrench(final FragmentActivity context,
			final DialogInterface.OnClickListener listener, final String sku) {
		if (LbInAppPurchaseUtils.isPurchaseProduct(context, sku)) {
			SharedPreferences storage = LbInAppPurchaseUtils
					.getSharedPreferences(context);
			SharedPreferences.Editor edit = storage.edit();
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) storage.getAll();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String key = entry.getKey();
				// The match is by substring, so any flag key that contains the SKU is removed, and
				// a dialog is shown for each removed key.
				if (key.startsWith("PurchaseProduct:") && key.contains(sku)) {
					edit.remove(key);
					LbInAppPurchaseUtils
							.confirmDialog(context,
									"フランス語の購入フラグを解除しました。", "リストア対象にします！", listener);
				}
			}
			edit.commit();
		}
	}

}
