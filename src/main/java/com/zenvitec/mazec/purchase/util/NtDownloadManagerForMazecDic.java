/*
 * Decides which purchased dictionary languages need a download or an update, and drives the
 * dialogs that start that work. The entry points call the public performDownloadTaskInBackground.
 * It takes a language-to-URL map from one of two sources: SharedPreferences entries cached by the
 * last server check, or checkUpdateAsync. checkUpdateAsync lists purchased languages, compares
 * local versions with the server data held by NtSysInfoManager, and saves the result with a check
 * timestamp. The private overload then branches on a null, empty or non-empty map to nothing, a
 * no-update dialog, an offline dialog or a selection dialog whose choice launches a download task.
 * The OnFinishedListener is notified either here or by the download task it is handed to.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.FragmentActivity;

import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.MazecConfig;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NtDownloadManagerForMazecDic {
	
	/**
	 * Context from the constructor; it can be null, and every use in this class goes through
	 * getContext, which then falls back to the current CmTaskManager activity.
	 */
	Context m_context;
	
	public NtDownloadManagerForMazecDic(Context context) {
		m_context = context;
	}
	public Context getContext() {
		return m_context != null ? m_context : CmTaskManager.getInstance().getActivity();
	}
	
	// 起動時の辞書更新チェックを行う
	public void dictionaryUpdateCheckOnStartup(final OnFinishedListener listener) {
		// Startup check: the offline and no-update dialogs are both suppressed, and the cached map
		// is reused while shouldUpdateCheck is false, so this path queries the server only after
		// the check interval has elapsed.
		performDownloadTaskInBackground(listener, false, false, true);
	}

	// アプリ内購入時の辞書更新チェックを行う
	public void dictionaryUpdateCheckOnPurchaseOperation(final OnFinishedListener listener) {
		// After a purchase the offline dialog may appear (showCompletedMsg is true), but an empty
		// result finishes silently with onFinish(false); the server is always queried.
		performDownloadTaskInBackground(listener, true, false, false);
	}

	// ユーザ操作の辞書更新チェックを行う
	public void dictionaryUpdateCheckOnUserOperation(final OnFinishedListener listener) {
		// A user-requested check enables both the offline and the no-update dialogs and always
		// queries the server.
		performDownloadTaskInBackground(listener, true, true, false);
	}

	/**
	 * In this class bSuccess is false when there is nothing to update, no information could be
	 * obtained or the device is offline, and true when the selection dialog closes without handing
	 * the listener to a download task.
	 */
	public interface OnFinishedListener {
		/***
		 * 終了時に呼び出される
		 */
		void onFinish(boolean bSuccess);
	}
	
	/**
	 * When isStartupStyle is true and the last check is recent, the cached map is used and no
	 * network access happens; otherwise checkUpdateAsync runs on the calling thread and may block
	 * while it waits for server data. showCompletedMsg doubles as checkUpdateAsync's
	 * showOfflineMsg flag.
	 */
	public void performDownloadTaskInBackground(final OnFinishedListener listener,
			boolean showCompletedMsg, boolean showNoUpdateMsg, boolean isStartupStyle) {
		// 辞書更新情報を取得（起動時の場合は前回チェック日時に応じて通信が発生する）
		LinkedHashMap<String, String> dicMap = null;
		if (isStartupStyle && ! shouldUpdateCheck(getContext())) {
			dicMap = getUpdateInfoFromPreference(getContext());
		}
		else {
			dicMap = checkUpdateAsync(getContext(), showCompletedMsg, listener);
		}
		performDownloadTaskInBackground(listener, dicMap, showCompletedMsg, showNoUpdateMsg);
	}

	private void performDownloadTaskInBackground(final OnFinishedListener listener,
			final LinkedHashMap<String, String> downloadDic, final boolean showCompletedMsg, final boolean showNoUpdateMsg) {
		
		// A null map only comes from checkUpdateAsync, which has already notified the listener
		// itself, directly or through its offline dialog, so nothing more is done; the cached
		// source never yields null.
		if (downloadDic == null) {
			// 更新情報が取得できなかった場合はなにもしない
		}
		else if (downloadDic.size() == 0) {
			// 更新対象辞書がない場合は、ダイアログを表示して終了
			showNoUpdateMsg(getContext(), showCompletedMsg, showNoUpdateMsg, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) listener.onFinish(false);
				}
			});
		}
		else {
			// ダイアログを表示して更新処理開始
			boolean isNeedDownload = (downloadDic.size() > 0);
			// True when every language in the map is already installed, which selects update
			// wording in the dialogs; with map {ja, fr} and only ja installed the result is false
			// and download wording is used.
			boolean isUpdate = isUpdate(getContext(), downloadDic);
			
			// A cached map reaches this point without any network access having happened, so
			// connectivity is tested before a download is offered.
			if(!LbInAppPurchaseUtils.isNetworkAvailable(getContext())) {
				// ネットワークが利用不可能な場合
				// オフラインメッセージを表示して終了
				showOfflineMsg(getContext(), showCompletedMsg, isNeedDownload, isUpdate, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onFinish(false);
					}
				});
			}
			else {
				// ダウンロード選択ダイアログを表示
				final DialogInterface.OnClickListener selectDlgListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						boolean bPassListener = false;  // 選択後、使用するタスクのコンストラクターにリスナーを渡す場合は true になる。それ以外は false のまま。
						// On the activity path only BUTTON_NEGATIVE starts a task; any other
						// value, including the 0 sent on cancel, falls through to onFinish(true).
						if(CmTaskManager.getInstance().getActivity() != null) {
							// 実行
							if(which == DialogInterface.BUTTON_NEGATIVE) {
								bPassListener = true;  // 自タスクのコンストラクタにリスナーを渡す
								// The task gets the listener so that it reports completion itself,
								// and execute is posted through runOnUIThread rather than called
								// on the dialog's callback thread.
								final NtDownloadBackgroundTaskForMazecDic dlTask = new NtDownloadBackgroundTaskForMazecDic(getContext(), downloadDic, isUpdate, showCompletedMsg, listener);
								try {
									CmTaskManager.getInstance().runOnUIThread(new Runnable() {
										@Override
										public void run() {
											dlTask.execute();
										}
									});
								}
								catch (Exception e) {
									CmLog.error("[NtDownloadManagerForMazecDic]error occurred in download dictinary: %s", e.toString());
								}
							}
						}
						else if (LbInAppPurchaseUtils.isKindle() && which == DialogInterface.BUTTON_POSITIVE) {
							bPassListener = true;  // 自タスクのコンストラクタにリスナーを渡す
							final NtDownloadBackgroundTaskForMazecDicKindle dlTask = new NtDownloadBackgroundTaskForMazecDicKindle(getContext(), downloadDic, isUpdate, showCompletedMsg, listener);
							try {
								CmTaskManager.getInstance().runOnUIThread(new Runnable() {
									@Override
									public void run() {
										dlTask.execute();
									}
								});
							}
							catch (Exception e) {
								CmLog.error("[NtDownloadManagerForMazecDicKindle]error occurred in download dictinary: %s", e.toString());
							}
						}

						if (! bPassListener) { // たった今実行させたタスクのコンストラクタにリスナーを渡していない場合
							if (listener != null) listener.onFinish(true);
						}
					}
				};
				// Showing this dialog also records the query date in preferences.
				showDownloadSelectDialog(getContext(), isUpdate, selectDlgListener);
			}
		}		
		
	}
	
	/****
	 * 自動更新チェックを行う
	 */
	public static void loadUpdateInfo(Context context) {
		// Equivalent to loadUpdateInfo(context, false): the server is queried only after the
		// interval has passed.
		loadUpdateInfo(context, false);
	}
	/****
	 * 自動更新チェックを行う
	 * @param bCheckAlways    前回チェック時点から一日経過していなくても、必ず更新チェックを行う。
	 */
	public static void loadUpdateInfo(Context context, boolean bCheckAlways) {
		// The returned map is discarded; the call is made so that checkUpdateAsync saves the
		// result with a fresh check date. With no listener and showOfflineMsg false, no dialog or
		// callback results.
		if (shouldUpdateCheck(context) || bCheckAlways) {
			checkUpdateAsync(context, false, null);
		}
	}
	
	/****
	 * アドオン更新に関するサーバー処理が必要かをチェック
	 * 前回のサーバー処理から1日以上経過の時のみ true を返す。
	 */
	public static boolean shouldUpdateCheck(Context context) {
		// With no stored date, or one that fails to parse, the check is due.
		boolean shouldUpdate = true;
		SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
    	String datestr = pref.getString(MazecConfig.UPDATE_CHECKED_DATE, null);
		if (datestr != null) {
			// Locale.US keeps parsing consistent with saveUpdateInfo, which formats the date with
			// the same pattern and locale.
			SimpleDateFormat sdf = new SimpleDateFormat(MazecConfig.UPDATE_CHECKED_DATE_FORMAT, Locale.US);
			try {
				Date date = sdf.parse(datestr);
				Date today = new Date();
				
				// The interval is 24 hours. A check saved at 10:00 suppresses queries until 10:00
				// the next day. A stored date later than now gives a negative difference and also
				// suppresses the check. A parse failure leaves the result true.
				if (today.getTime() - date.getTime() < MazecConfig.UPDATE_CHECK_INTERVAL_IN_MSEC) {
					// まだ1日たってない
					shouldUpdate = false;
				}
			} catch (ParseException e) {
				// 日付異常
			}
		}
		return shouldUpdate;
	}
	
	/****
	 * アドオン更新に関するサーバー処理のチェックフラグを撤回する
	 */
	public static void clearUpdateCheckFlag(Context context) {
		// Removing the date makes the next shouldUpdateCheck return true; the cached per-language
		// URL entries stay until the next saveUpdateInfo replaces them.
		SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
    	String datestr = pref.getString(MazecConfig.UPDATE_CHECKED_DATE, null);
		if (datestr != null) {
			SharedPreferences.Editor edit = pref.edit();
			edit.remove(MazecConfig.UPDATE_CHECKED_DATE);
			edit.commit();
		}
	}

	/***
	 * アドオンの更新情報をサーバーに問い合わせて、結果を返す。
	 * (必要に応じて同期的に通信が発生します)
	 * @param context
	 * @param listener    アドオン更新がない時にリスナを呼び出す
	 * @return key=language, value=download URL の LinkedHashMap が返る。ダウンロード言語がなければ size==0 の LinkedHashMap が返る。情報が取得できない場合は null が返る。
	 */
	public static LinkedHashMap<String, String> getUpdateInfo(Context context, OnFinishedListener listener) {
		LinkedHashMap<String, String> downloadDic = null;
		// Same source choice as the startup path, but an offline result reaches the listener
		// without a dialog because showOfflineMsg is passed as false.
		if (! shouldUpdateCheck(context)) {
			downloadDic = getUpdateInfoFromPreference(context);
		}
		else {
			downloadDic = checkUpdateAsync(context, false, listener);
		}
		return downloadDic;
	}
	
	/***
	 * 利用可能言語を確認し、すべて揃っている場合は true を返す
	 */
	private static boolean isUpdate(Context context, LinkedHashMap<String, String> downloadDic)
	{
		// Uses the same getAvailableLanguages(false, true) query as checkUpdateAsync, so both
		// agree on which languages count as installed.
		LangResouceManager langManager = LangResouceManager.getInstance(context);
		List<String> availableLangList = langManager.getAvailableLanguages(false, true);
		for (Map.Entry<String, String> entry : downloadDic.entrySet()) {
			String lang = entry.getKey();
			if (! availableLangList.contains(lang)) {
				// 利用可能言語でないものが含まれていたら不足あり
				return false;
			}
		}
		return true;
	}
	
	/***
	 * サーバーに辞書更新情報を問い合わせる。
	 * 結果はSharedPreferenceに保存される。
	 * (同期的に通信が発生します)
	 * @param context  辞書所有情報を取得する
	 * @param showOfflineMsg
	 * @param listener 更新処理を行わずに終了する場合に通知する
	 * @return key=language, value=download URL の LinkedHashMap が返る。ダウンロード言語がなければ size==0 の LinkedHashMap が返る。購入済み辞書がない・オフライン・辞書情報が取得できない場合は null が返る。
	 */
	private static LinkedHashMap<String, String> checkUpdateAsync(final Context context, final boolean showOfflineMsg, final OnFinishedListener listener) {
		CmLog.debug("NtDownloadManagerForMazecDic#checkUpdateAsync");

		// 購入済みの言語を列挙
		ArrayList<String> langArray = new ArrayList<String>();
		// The order in which languages are added here fixes the key order of the returned
		// LinkedHashMap.
		if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL)) {
			// すべて購入済みなら全言語を対象にする
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ja));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.en));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.fr));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.de));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.it));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHans));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHant));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ko));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.es));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ru));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pt));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.nl));
			langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pl));
		}
		else {
			// 個別に購入済みの言語を追加
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_JA) ||
				!LbInAppPurchaseUtils.isKindle()) {   // Kindle以外では常に ja を対象にする
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ja));
			}
			if (LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.en));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_FR)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.fr));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_DE)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.de));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_IT)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.it));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ZH)) {
				// A single Chinese purchase covers both the simplified and the traditional
				// dictionaries, so both are checked.
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHans));
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.zhHant));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_KO)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ko));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ES)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.es));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_RU)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.ru));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PT)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pt));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_NL)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.nl));
			}
			if(LbInAppPurchaseUtils.isPurchaseProduct(context, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_PL)) {
				langArray.add(NtLocaleUtils.getMazecLocaleStr(NtLocale.pl));
			}
		}
		
		// 購入済みの辞書がない場合は、アドオン更新チェックを行わない
		if(langArray.size() == 0) {
			// The listener learns of the early exit here, which is why the caller does nothing
			// further with a null result.
			if (listener != null) listener.onFinish(false);
			return null;
		}
		
		// 利用可能な辞書をチェック
		boolean isNeedDownload = false;
		
		LangResouceManager langManager = LangResouceManager.getInstance(context);  
		List<String> availableLangList = langManager.getAvailableLanguages(false, true);
		// Holds VersionInfo only for installed languages whose version could be read; a language
		// whose getVersion fails or returns null is absent, is later treated as not installed, and
		// is queued for download.
		LinkedHashMap<String, Object> installedDicMap = new LinkedHashMap<String, Object>();
		for(String lang : langArray) {
			if(availableLangList.contains(lang)) {
				try {
					// クライアントがすでに持っているバージョンを取得
					LangResouceManager.VersionInfo ver = langManager.getVersion(lang);
					if (ver != null)
						installedDicMap.put(lang, ver);
				}
				catch (Exception e) {
					CmLog.error(e, "[NtDownloadManagerForMazecDic]performDownloadTaskInBackground");
				}
			}
			else {
				// 利用可能言語でないものが含まれていたら、何かしらのダウンロードが必要
				isNeedDownload = true;
			}
		}
		
		// ----------------------------------
		// ここでSystemInfoを更新
		// ダウンロードが必要な場合は更新完了を待ち、オフラインなら終了する

		NtSysInfoManager.updateStateAsync(context);
		if (isNeedDownload) {
			// This loop blocks the calling thread until the system-info state leaves LOADING, polling
			// every 500 ms. An interrupt is swallowed and the wait goes on. It runs only when some
			// purchased language is not yet available locally; otherwise the server data is read
			// without waiting.
			for (;;) {
				int infoStat = NtSysInfoManager.GetState();
				if (infoStat != NtSysInfoManager.State.LOADING) {
					// 初期状態以外になれば、それは通信完了した状態なので、待ちループを終了する。
					break;
				}
				// StateがNoneの時は、通信中なので、500ミリ秒待機して再度ステータス取得する
				try { Thread.sleep(500); } catch (InterruptedException e) { }
			}
			// OFFLINE ends with the offline message and a null result. saveUpdateInfo is skipped,
			// so UpdateCheckedDate is not refreshed and the next startup check queries the server
			// again.
			if (NtSysInfoManager.GetState() == NtSysInfoManager.State.OFFLINE) {
				// オフライン注意のみの表示
				showOfflineMsg(context, showOfflineMsg, true, !isNeedDownload, new DialogInterface.OnClickListener() {
					// Closing the dialog reports failure; the dialog's isUpdate argument is
					// !isNeedDownload, which is false in this branch, so the download title is
					// shown.
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) listener.onFinish(false);
					}
				});
				return null;
			}
		}
		
		// ----------------------------------
		
		// versionを取得し、ダウンロード対象が存在するか判断
		Map<String, Object> dicDic = NtSysInfoManager.GetDictionaryData(NtSysInfoManager.INFODIC_KEY_MAZEC_DIC);
		// With no dictionary section in the server data, failure is reported and nothing is saved,
		// so no check date is recorded.
		if (dicDic == null) {
			if (listener != null) listener.onFinish(false);
			return null;
		}

		// Holds only the languages that need a download or update, so an empty map means nothing
		// was found to fetch.
		LinkedHashMap<String, String> downloadDic = new LinkedHashMap<String, String>();
		
		for(String lang : langArray) {
			// サポートしているバージョンを取得

			int verAvl = 0;
			try {
				// The client's supported major version selects the server entry; any failure here,
				// including a null result, skips the language.
				LangResouceManager.SupportedVersionInfo ver = langManager.getSupportedVersion(lang);
				verAvl = ver.mVer;
			} catch (Exception e) {
				CmLog.error(e, "[NtDownloadManagerForMazecDic]performDownloadTaskInBackground");
				continue;
			}

			Map<String, Object> langDic = (Map)dicDic.get(lang);
			// Server data is nested as language, then major version string, then fields; with
			// verAvl 3 the entry under key "3" is read, and its "url" and "Vlang-mi" values are
			// used below.
			Map<String, Object> urlDic = (langDic == null) ? null : (Map)langDic.get(Integer.toString(verAvl));
			// When the server has no entry for the language or for the major version this client
			// supports, the language is left out of the result.
			if (urlDic == null) {
				continue;
			}
			
			// 更新対象辞書
			boolean isUpdate = false;
			
			// 利用可能辞書にない場合はこの時点ではユーザーが保存したバージョンがないのでNullとなる。
			LangResouceManager.VersionInfo verInfo = (LangResouceManager.VersionInfo)installedDicMap.get(lang);
			if(verInfo == null) {
                isUpdate = true;
			}
			else {
				// Worked cases with verAvl 3: local 2.x updates; local 3.2 updates when the server
				// minor is "5" and not when it is "2"; local 4.x matches neither branch and is
				// left alone.
				int verMa = verInfo.mVerMajor;
				int verMi = verInfo.mVerMinor;
				if (verAvl > verMa) {
					// メジャーバージョン数が異なる場合はアップデート必要
					CmLog.debug("[%s]need update. major version : local=%d, server=%d", lang, verMa, verAvl);
					isUpdate = true;
				}
				else if (verAvl == verMa) {
					// 同じメジャーバージョン数なら、マイナーバージョン数を比較
					String lang_mi = (String)urlDic.get("Vlang-mi");
					// Integer.parseInt throws for null as well as for non-numeric text, so a
					// server entry without Vlang-mi also counts as an update.
					try {
						if (Integer.parseInt(lang_mi) > verMi) {
							CmLog.debug("[%s]need update. minor version : local=%d, server=%s", lang, verMi, lang_mi);
                            isUpdate = true;
                        }
					} catch (Exception ex) {
						// 異常値なら、ダウンロードを行う
						CmLog.error(ex, "[NtDownloadManagerForMazecDic]performDownloadTaskInBackground");
						isUpdate = true;
					}
				}
			}
			
			if(isUpdate) {
				// 更新リストに追加
				downloadDic.put(lang, (String)urlDic.get("url"));
			}
		}
		
		// 更新情報をSharedPreferencesに保存する
		saveUpdateInfo(downloadDic, context);
		
		// The map is cached even when empty, together with the check date, so the startup path
		// keeps reporting no update until the interval passes.
		return downloadDic;
	}
	
	/***
	 * ダウンロードすべき辞書の情報を保存する。SharedPreferenceにある以前の辞書更新情報は消され、新しいものに置き換わる。
	 * @param downloadDic
	 */
	private static void saveUpdateInfo(Map<String, String> downloadDic, Context context) {
		// An exception is logged and swallowed; nothing is committed, the old date stays, and the
		// next startup check queries the server again.
		try {
			// ダウンロード対象の言語をSharedPreferenceに保存
			SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);
			
			SharedPreferences.Editor edit = pref.edit();

			{
				// チェック日時を保存
				SimpleDateFormat sdf = new SimpleDateFormat(MazecConfig.UPDATE_CHECKED_DATE_FORMAT, Locale.US);
				// Written in the same editor as the URL entries, so the date and the list are
				// committed together.
				edit.putString(MazecConfig.UPDATE_CHECKED_DATE, sdf.format(new Date()));				
			}
			
			{
				// Every key with the prefix is removed first, so languages missing from the new
				// result do not linger in the cache.
				Map<String, Object> map = (Map<String, Object>)pref.getAll();
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					if (entry.getKey().startsWith(MazecConfig.UPDATE_DIC_PREFIX)) {
						edit.remove(entry.getKey());
					}
				}
			}
			for (Map.Entry<String, String> entry : downloadDic.entrySet()) {
				String lang = entry.getKey();
				String url = entry.getValue();
				edit.putString(MazecConfig.UPDATE_DIC_PREFIX + lang, url);  // これで辞書情報を保存
			}				
		
			// commit writes to storage synchronously on the calling thread.
			edit.commit();
		} catch (Exception e) {
			CmLog.error(e);
		}
	}

	/***
	 * SharedPreferenceにあるアドオン更新情報を取得する
	 * @param context
	 * @return key=language, value=download URL の LinkedHashMap が返る。ダウンロード言語がなければ size==0 の LinkedHashMap が返る。
	 */
	private static LinkedHashMap<String, String> getUpdateInfoFromPreference(Context context) {
		// Never returns null; with no cached entries, or after an exception partway through, it
		// returns whatever was collected, and an empty map is later shown as no update.
		LinkedHashMap<String, String> downloadDic = new LinkedHashMap<String, String>();
		try {
			// SharedPreferenceからダウンロード対象の言語を読み出す
			SharedPreferences pref = LbInAppPurchaseUtils.getSharedPreferences(context);			
			Map<String, Object> map = (Map<String, Object>)pref.getAll();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith(MazecConfig.UPDATE_DIC_PREFIX)) {
					// The part of the key after the prefix is the language string written by
					// saveUpdateInfo; getAll has no defined order, so the map order need not match
					// the purchase order.
					String lang = key.substring(MazecConfig.UPDATE_DIC_PREFIX.length());
					String url = (String) entry.getValue();
					downloadDic.put(lang, url);
				}
			}
		} catch (Exception e) {
			CmLog.error(e);
		}
		return downloadDic;
	}

	/***
	 * アドオン更新がない場合のアラートを表示
	 * @param context
	 * @param showCompletedMsg
	 * @param showNoUpdateMsg
	 * @param listener
	 */
	private static void showNoUpdateMsg(Context context, boolean showCompletedMsg, final boolean showNoUpdateMsg,
			final DialogInterface.OnClickListener listener) {
		// With the dialog disabled, the listener runs at once on the calling thread, with a null
		// dialog and which 0.
		if (! showNoUpdateMsg) {
			// 表示適用外なのでリスナーを実行して帰る
			if (listener != null) listener.onClick(null, 0);
			return;
		}
		// Without an activity, the Kindle store dialog is used; on other platforms the listener
		// runs at once with which 0.
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		final String title = context.getResources().getString(RHelper.getResource("string.dic_update_title"));
		final String message = context.getResources().getString(RHelper.getResource("string.dic_noupdate_msg"));

		// ダイアログ表示
		try {
			if (activity != null) {
				CmTaskManager.getInstance().runOnUIThread(new Runnable() {
					@Override
					public void run() {
						LbInAppPurchaseUtils.confirmDialog(activity, message, title, listener);
					}
				});
			}
			else if (LbInAppPurchaseUtils.isKindle()) {
				AddonStoreUtil.showConfirmMsg(message, title, listener);
			}
			else {
				if (listener != null) listener.onClick(null, 0);
			}
		} catch (Exception e) {
			CmLog.error(e);
		}
	}
	
	/***
	 * オフライン時のアラートを表示
	 * @param context
	 * @param showCompletedMsg
	 * @param isNeedDownload
	 * @param listener ダイアログ終了時の指定リスナ
	 */
	private static void showOfflineMsg(Context context, boolean showCompletedMsg, boolean isNeedDownload, boolean isUpdate,
			final DialogInterface.OnClickListener listener) {
		// Offline dialogs are gated by showCompletedMsg; when it is false, the listener runs
		// immediately with which 0.
		if (! showCompletedMsg) {
			// 表示適用外なのでリスナーを実行して帰る
			if (listener != null) listener.onClick(null, 0);
			return;
		}
			
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		
		try {
			// タイトルを判別
			int titleId = getDialogTitle(isUpdate);
			if (activity != null) {
				CmTaskManager.getInstance().runOnUIThread(new Runnable() {
					@Override
					public void run() {
						LbInAppPurchaseUtils.showOfflineMsg(activity, titleId, listener);
					}
				});
			}
			else if (LbInAppPurchaseUtils.isKindle()){
				// アラートタイトル表示判別処理
				String title = context.getResources().getString(titleId);
				// アラート文言表示判別処理
				String message = context.getResources().getString(RHelper.getResource("string.purchase_dialog_msg_offline"));
				AddonStoreUtil.showConfirmMsg(message, title, listener);
			}
			else {
				if (listener != null) listener.onClick(null, 0);
			}
		} catch (Exception e) {
			CmLog.error(e);
		}
	}
	
	/***
	 * メッセージを表示
	 * @param errorMsg 表示するエラーメッセージをセットします。
	 * @param isUpdate 更新処理なら true, ダウンロード処理ならfalse
	 * @param listener 指定リスナー
	 */
	public static void showConfirmMsg(Context context, final String errorMsg, boolean isUpdate, final OnFinishedListener listener) {
		// Unlike the other dialog helpers, the activity test runs inside the Runnable given to
		// runOnUIThread, so even the fallback onFinish(true) is called from there; closing the
		// dialog always reports true.
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		final String title = context.getString(getDialogTitle(isUpdate));
		
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onFinish(true);
				}
			}
		};
		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if (activity != null) {
						LbInAppPurchaseUtils.confirmDialog(activity, errorMsg, title, onClickListener);
					}
					else if (LbInAppPurchaseUtils.isKindle()) {
						AddonStoreUtil.showConfirmMsg(errorMsg, title, onClickListener);
					}
					else {
						if (listener != null) listener.onFinish(true);
					}
				}
			});
		} catch (Exception e) {
			CmLog.error(e);
		}
	}

	/***
	 * ダウンロード選択ダイアログを表示
	 * @param isUpdate 更新処理なら true, ダウンロード処理ならfalse
	 * @param listener ボタン選択時の指定リスナ。キャンセル時は which=0 で呼び出される。
	 */
	public static void showDownloadSelectDialog(final Context context, final boolean isUpdate, final DialogInterface.OnClickListener listener) {
		// A cancel from either dialog type becomes which 0, which the selection listener in
		// performDownloadTaskInBackground treats as not starting a download.
		DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// KINDLEのダイアログでも呼ばれることを想定して実装
				if (listener != null) listener.onClick(null, 0);
			}
		};
		
		
		final String title = context.getString(getDialogTitle(isUpdate));
		final String msg = context.getString(getDownloadStartMessage(isUpdate));
		// The activity dialog receives the later label before the now label, while the Kindle
		// dialog receives now before later and forwards only BUTTON_POSITIVE to the listener, any
		// other button becoming a cancel.
		final String now           = context.getString(RHelper.getResource("string.dic_download_msg"));
		final String later           = context.getString(RHelper.getResource("string.dic_download_later_msg"));
		final FragmentActivity activity = CmTaskManager.getInstance().getActivity();
		try {
			CmTaskManager.getInstance().runOnUIThread(new Runnable() {
				@Override
				public void run() {
					if(activity != null) {
						// ダイアログ表示
						LbInAppPurchaseUtils.selectDialog(activity, msg, title, later, now, listener, listener2, true);
					}
					else if (LbInAppPurchaseUtils.isKindle()) {
						DialogInterface.OnClickListener listener3 = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_POSITIVE) {
									listener.onClick(dialog, which);
								}
								else {
									listener2.onCancel(dialog);
								}
							}
						};
						AddonStoreUtil.selectDialog(msg, title, now, later, listener3, true);
					}
					else {
						if (listener != null) listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
					}
					
					// 選択ダイアログを出した時点で問い合わせ日時を保存する。
					SimpleDateFormat df = new SimpleDateFormat(MazecConfig.UPDATE_QUERY_DATE_FORMAT, Locale.US);
					// The query date is written on every branch, including the fallback that
					// selects BUTTON_POSITIVE without showing anything; it uses its own key and
					// format, separate from the check date read by shouldUpdateCheck.
					String dateStr = df.format(new Date());
					SharedPreferences sp = LbInAppPurchaseUtils.getSharedPreferences(context);
					sp.edit().putString(MazecConfig.PREF_KEY_UPDATE_QUERY_DATE, dateStr).commit();
				}
			});
		}catch(Exception e) {
			CmLog.error(e);
		}
	}
	
	/**
	 * ダイアログのタイトルを判別する
	 */
	public static int getDialogTitle(boolean isUpdate){
		int titleId;
		// Resource ids are looked up by name through RHelper on each call.
		if(isUpdate) {
			titleId = RHelper.getResource("string.dic_update_title");
		}else {
			titleId = RHelper.getResource("string.dic_download_title");
		}
		return titleId;
	}

	/**
	 * ダイアログの表示文言を判別する
	 */
	public static int getDownloadStartMessage(boolean isUpdate){
		int messageId;
		// Mirrors getDialogTitle: true gives the update start text and false the download start
		// text.
		if(isUpdate) {
			messageId = RHelper.getResource("string.dic_update_start_msg");
		}else {
			messageId = RHelper.getResource("string.dic_download_start_msg");
		}
		return messageId;
	}

}
