/*
 * Fetches a JSON settings document from a CDN and keeps parts of it in a process-wide singleton
 * for lookup. updateStateAsync checks the network, builds the URL from the CDN server and product
 * name, creates an HTTP client and starts a DownloadTask. On a worker thread, downloadSysInfo does
 * the GET, reads the body and hands it to connectionDidFinishLoading, which replaces m_infoDic and
 * sets m_state. GetState, GetStringData and GetDictionaryData read that shared state, so values
 * read before the state reaches LOADED come from an earlier load or are absent.
 */
package com.zenvitec.mazec.purchase.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.util.JSONUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NtSysInfoManager
{

	/**
	 * Integer codes held in m_state; LOADED and ERROR also serve as downloadSysInfo's return
	 * value.
	 */
	public class State {
		public final static int LOADING = 0; // 取得中
		public final static int LOADED  = 1; // 取得済み
		public final static int ERROR   = 2;
		public final static int OFFLINE = 3; // オフラインのため
	};

	/**
	 * Used both as the top-level key in the server JSON and as the key the value is stored under
	 * in m_infoDic.
	 */
	public final static String INFODIC_KEY_MAZEC_DIC              = "mazec.dic";

	public static final String INFODIC_KEY_DC_SUPPORTED_LOCALE      = "dc_supported_locale";

	public static final String INFODIC_KEY_TOS                      = "tos";
	public static final String INFODIC_KEY_PRIVACY                  = "privacy";
	public static final String INFODIC_KEY_SUPPORT                  = "support";
	public static final String INFODIC_KEY_HELP_DCLOGIN             = "help_dclogin";
	public static final String INFODIC_KEY_ABOUT_CABINET                = "about_cabinet";
	public static final String INFODIC_KEY_MANUAL                   = "manual";
	public static final String INFODIC_KEY_NOTIFY                   = "notify";
	public static final String INFODIC_KEY_ABOUT                    = "about";
	public static final String INFODIC_KEY_GOOGLEPLAY_MAZEC2        = "googleplay_mazec2";
	public static final String INFODIC_KEY_GUIDEMOVIES              = "introduction";
	public static final String INFODIC_KEY_GUIDEMOVIES_INTRODUCTION = "guidemovies_introduction";
	public static final String INFODIC_KEY_GALLERY                  = "gallery";


	public static final String INFODIC_KEY_SUPEN                    = "supen";
	public static final String INFODIC_KEY_SAMPLE_NOTE              = "sample_note";


	public static final String JSON_KEY_WEBSITE_ABOUT_CABINET                = "WebSite.about_cabinet";
	public static final String JSON_KEY_WEBSITE_MANUAL                   = "WebSite.manual";
	public static final String JSON_KEY_WEBSITE_NOTIFY                   = "WebSite.notify";
	public static final String JSON_KEY_WEBSITE_NOTIFY_SERIAL            = "serial";
	public static final String JSON_KEY_WEBSITE_NOTIFY_URL               = "url";
	public static final String JSON_KEY_WEBSITE_ABOUT                    = "WebSite.about";
	public static final String JSON_KEY_WEBSITE_GUIDEMOVIES              = "WebSite.introduction";
	public static final String JSON_KEY_WEBSITE_GUIDEMOVIES_INTRODUCTION = "WebSite.guidemovies.introduction";
	public static final String JSON_KEY_WEBSITE_TOS                      = "WebSite.tos";
	public static final String JSON_KEY_WEBSITE_PRIVACY                  = "WebSite.privacy";
	public static final String JSON_KEY_WEBSITE_SUPPORT                  = "WebSite.support";
	public static final String JSON_KEY_WEBSITE_HELP_DCLOGIN             = "WebSite.help_DCLogin";
	public static final String JSON_KEY_WEBSITE_GALLERY                  = "WebSite.gallery";
	public static final String JSON_KEY_WEBSITE_SUPEN                    = "WebSite.supen";

	public static final String JSON_KEY_SAMPLE_NOTE                      = "sample.note";

	public static final String JSON_KEY_DC_SUPPORTED_LOCALE              = "DigitalCabinet.supported_locale";

	public static final String JSON_KEY_GOOGLEPLAY_MAZEC2                = "GooglePlay.mazec2";

	/**
	 * Joins two values with an underscore, e.g. "2.3" and "ja" give "2.3_ja".
	 */
	public static final String CHECK_VERSION_ANDLOCALE_FORMAT = "%s_%s";

	/**
	 * The first argument is the server prefix, which must end with "/" since none is inserted;
	 * e.g. server S and product P give S + "sysinfo_P.json".
	 */
	public static final String URL_FORMAT = "%ssysinfo_%s.json";

	/**
	 * Fallback key that parseDicFromJsonDic reads when no entry matches the version string.
	 */
	public static final String JSON_KEY_ALMIGHTY = "*";

	/**
	 * Written both by updateStateInnerAsync on the caller's thread and by the download worker.
	 */
	public int                 m_state;
	/**
	 * Starts empty and is replaced wholesale by each parse; entries keep their insertion order.
	 */
	protected Map<String,Object> m_infoDic;
	/**
	 * Created per request in updateStateInnerAsync and dropped by connectionAbort once
	 * downloadSysInfo finishes.
	 */
	protected HttpClient m_http = null;

	private static NtSysInfoManager s_sharedInstance;

	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", java.util.Locale.US);

	// インスタンス生成
	private NtSysInfoManager()
	{
		m_state    = State.LOADING;
		m_infoDic  = new LinkedHashMap<String,Object>();

		return;
	}

	///////////////////////////////////////////////////////////////
	//
	// シングルトン
	//
	///////////////////////////////////////////////////////////////
	static
	{
		// The single instance is created when the class loads, so getInstance never returns null.
		s_sharedInstance = new NtSysInfoManager();
	}

	protected static NtSysInfoManager getInstance()
	{
		return s_sharedInstance;
	}

	public static void updateStateAsync(Context context)
	{
		// Passes reload=true, so a LOADED state does not skip the download.
		updateStateAsync(context, true);
	}

	public static void updateStateAsync(Context context, boolean reload)
	{
		NtSysInfoManager mgr = getInstance();
		mgr.updateStateInnerAsync(context, reload);
		return;
	}

	// ステータスを取得
	public static int GetState()
	{
		NtSysInfoManager mgr = getInstance();
		return mgr.m_state;
	}

	// 文字列を取得
	public static String GetStringData(String dicKey)
	{
		if(getInstance().m_infoDic == null) {
			return null;
		}

		Object rd = getInstance().m_infoDic.get(dicKey);
		if(rd == null) {
			return null;
		}
		// Any stored value is converted with toString, so a non-string entry also yields a string.
		return rd.toString();
	}

	// 辞書を取得
	@SuppressWarnings("unchecked")
	public static Map<String,Object> GetDictionaryData(String dicKey)
	{
		Map<String,Object> retDic = null;

		if(getInstance().m_infoDic == null) {
			return null;
		}

		Object rd = getInstance().m_infoDic.get(dicKey);
		// A string value is parsed as a JSON object on each call; malformed text returns null.
		if(rd instanceof String){
			JSONObject jo;
			try{
				jo = new JSONObject((String) rd);
				retDic = JSONUtil.createMapFromJson(jo);
			}catch(JSONException e){
				return null;
			}
		}else{
			// Null stays null; a value that is neither a String nor a Map makes this cast throw
			// ClassCastException.
			retDic = (Map<String,Object>)rd;
		}
		return retDic;
	}

	void connectionAbort()
	{
		if (null != m_http) {
			try{
				// Only expired connections are closed here; the reference is then dropped so the
				// next request builds a fresh client.
				m_http.getConnectionManager().closeExpiredConnections();
			}catch(Exception e){
				CmLog.error (e, "[NtSysInfoManager] URLConnection request cancel FAILED!!");
			}
		}
		m_http = null;
	}

	// バージョンに応じてURLフォーマットを動的に設定する
	synchronized void updateStateInnerAsync(Context context, boolean reload)
	{
		// Offline sets OFFLINE and starts no request, leaving m_infoDic from any earlier load in
		// place.
		if(!LbInAppPurchaseUtils.isNetworkAvailable(context)){

			m_state = State.OFFLINE;

		} else {

			if (! reload && m_state == State.LOADED) { // 強制読み込みでない・かつ、読み込み済みなら
				CmLog.debug("[NtSysInfoManager] already loaded.");
				return;
			}

			String newUrl = String.format(URL_FORMAT, getCDNServer(), AddonStoreUtil.getProductName());
			CmLog.debug("[NtSysInfoManager] SysInfo URL=" + newUrl);

			// Drops any client left from an earlier request before creating the one for this
			// request.
			connectionAbort();
			m_http = new DefaultHttpClient();

			HttpParams params = m_http.getParams();
			// Both the connect and the read timeouts are 60,000 ms, i.e. 60 s.
			HttpConnectionParams.setConnectionTimeout(params, 60*1000);
			HttpConnectionParams.setSoTimeout(params, 60*1000);

		    // Returns at once. m_state is LOADING until the task finishes.
		    m_state = State.LOADING;
		    downloadSysInfoAsync(context, newUrl);

		}
		return;
	}

	// リクエストの完了
	@SuppressWarnings("unchecked")
	synchronized void connectionDidFinishLoading(Context context, String responce)
	{
		// Runs on the download worker; holding the instance lock keeps it from interleaving with
		// updateStateInnerAsync. Any failure ends in ERROR, including a top-level value that is
		// not an object or a mazec.dic value that is not a map.
		try{
			// JSONのパース
			JSONObject json = (JSONObject)new JSONTokener(responce).nextValue();
			Map<String,Object> jsonDic = JSONUtil.createMapFromJson(json);

			// 取得した全データのログ表示準備
			CmLog.debug("[NtSysInfoManager]responce============================================================");
			CmLog.debug(responce);
			CmLog.debug("=================================================================================");

			// フィールドを作る
			m_infoDic = new LinkedHashMap<String,Object>(); // バージョンごとの辞書

				// サーバーに登録されたセットアップファイルが存在したら取得しておく
				Object jmd = jsonDic.get(INFODIC_KEY_MAZEC_DIC);
				// A missing or empty mazec.dic entry leaves m_infoDic empty, while the state still
				// becomes LOADED.
				Map<String,Object> mz = (Map<String,Object>)jmd;
				if((mz != null) && (mz.size() > 0)) {
					m_infoDic.put(INFODIC_KEY_MAZEC_DIC,jmd);
				}
			}catch(Exception ex){
				CmLog.error(ex, "[GetAllPages] JSON parse FAILED!!");
				m_state = State.ERROR;
				return;
			}
			m_state = State.LOADED;
			return;
	}

	// JSONから辞書に分解する
	@SuppressWarnings("unchecked")
	void parseDicFromJsonDic (Map<String,Object> jsonDic, String versionStr, String jsonKey, String dicKey)
	{
		// Looks up jsonKey, then the entry inside it for versionStr, falling back to "*"; e.g.
		// {"WebSite.tos": {"*": {...}}} with versionStr "v1" has no "v1" entry, so the "*" map is
		// stored under dicKey. Empty or missing maps store nothing, and a non-map value at either
		// level throws ClassCastException.
		Map<String,Object> retDic = null;

		// 一階層目の取り出し
		Object jjd = jsonDic.get(jsonKey);
		Map jd = (Map<String,Object>)jjd;

		if ((jd != null) && (jd.size() > 0)) {

			// 二階層目をバージョン番号で取り出し、それがなければ *を読む
			Object rd = jd.get(versionStr);
			retDic = (Map<String,Object>)rd;
			if(retDic == null) {
				rd = jd.get(JSON_KEY_ALMIGHTY);
				retDic = (Map<String,Object>)rd;
			}
		}

		// 辞書に登録(二階層目か*を読み取る)
		if ((retDic != null) && (retDic.size() > 0)) {
			m_infoDic.put(dicKey, retDic);
		}
	}

	// 非同期処理用ダウンロード処理
	public static void executeAsyncTask(AsyncTask task, String url)
	{
		// Uses reflection to run the task on AsyncTask.THREAD_POOL_EXECUTOR via executeOnExecutor,
		// passing the URL as the single parameter. A missing field, or no method of that name,
		// falls through to plain execute; any other reflection error is logged and the task is not
		// started.
		try{
			// 実行に使うExecutor
			Executor exec = null;

			// 利用可能なメソッドの一覧
			final Method[] methods = AsyncTask.class.getMethods();

			// THREAD_POOL_EXECUTOR　属性の取得
			final Field field = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");
			if (field != null) {
				// The field is static, so the instance passed to get is ignored.
				final Object value = field.get(task);
				if (value != null) {
					if (value instanceof Executor) {
						exec = (Executor)value;
					}
				}
			}

			// executeOnExecutorの方法を探す
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals("executeOnExecutor")) {
					// The String[] goes in as the varargs parameter array, so doInBackground sees
					// params[0] equal to url.
					methods[i].invoke(task, new Object[]{exec, new String[]{url}});
					return;
				}
			}
		}catch(NoSuchFieldException e){ // NoSuchFieldExceptionの場合はexecuteで実行する
		}catch(Exception e){
			CmLog.error(e);
			return;
		}

		// executeOnExecutorが使えない場合の処理
		try{
			task.execute(new String[]{url});
		}catch(Exception e){
			CmLog.error(e);
		}
	}

	// NETWORK経由
	protected int downloadSysInfo(Context context, String url)
	{
		// Runs on the worker thread with the m_http client created by updateStateInnerAsync.
		// Returns ERROR when no response arrives or the status is 400 or above, and LOADED once
		// the body is read, even if parsing it later fails; the parse result goes straight into
		// m_state.
		String responce = null;
		HttpGet getMethod = new HttpGet(url);
		HttpResponse objResponse = null;

		try {
			objResponse = m_http.execute(getMethod);
		} catch (ClientProtocolException e) {
			CmLog.error(e, "NtSysInfoManager#DonloadTask" );
		} catch (IOException e) {
			CmLog.error(e, "NtSysInfoManager#DonloadTask" );
		} catch (Exception e) {
			CmLog.error(e, "NtSysInfoManager#DonloadTask" );
		}
		if ((objResponse == null) || (objResponse.getStatusLine().getStatusCode() >= 400)) {
			CmLog.debug ("[NtSysInfoManager] Not SuccessStatusCode...");
			return State.ERROR;
		}

		// 結果の取り出し
		InputStream objStream = null;
		int ret = State.ERROR;
		try {
			objStream = objResponse.getEntity().getContent();

			BufferedReader objBuf  = new BufferedReader(new InputStreamReader(objStream));
			StringBuilder  objJson = new StringBuilder();
			String sLine;
			while( (sLine = objBuf.readLine()) != null )
			{
				objJson.append(sLine);
			}

			responce = objJson.toString();
			ret = State.LOADED;
		} catch (Exception e) {
			CmLog.error(e,"[NtSysInfoManager] Request FAILED!!");
		} finally {
			if (objStream != null) {
				try {
					objStream.close();
				} catch (IOException e) {
				}
			}

			// Parsing runs only when the body was fully read; the client is dropped afterwards
			// either way.
			if (responce != null) {
				connectionDidFinishLoading(context, responce);
			}

			connectionAbort();
		}

		return ret;
	}

	/**
	 * Returns once the task is handed off; results arrive through DownloadTask.
	 */
	protected void downloadSysInfoAsync(Context context, String url)
	{
		DownloadTask dltask = new DownloadTask(context);
		executeAsyncTask(dltask, url);
	}

	// バージョン番号返却（マイナーまで）
	public static String getProductVersionToMinor(Context context)
	{
		// Cuts at the second dot, e.g. "2.3.1" gives "2.3"; "2.3" and "2" stay whole. A null version
		// throws NullPointerException here.
		String ret = getProductVersion(context);
		int foundFirstDot = ret.indexOf(".");
		if (foundFirstDot != -1) {
			int foundLastDot = ret.indexOf(".", foundFirstDot + 1);
			foundFirstDot = foundLastDot;
		}
		if (-1 != foundFirstDot) {
			ret = ret.substring(0, foundFirstDot);
		}

		return ret;
	}

	// バージョン番号返却
	public static String getProductVersion(Context context)
	{
		// Returns null for a null context or when the package manager cannot find the app's own
		// package; otherwise returns the manifest versionName, which may itself be null.
		if( context == null ) {
			return null;
		}
		String versionValue = null;
		PackageManager packageManager = null;
		PackageInfo packageInfo = null;

		try {
			String pkgName = context.getApplicationContext().getPackageName();
			packageManager = context.getApplicationContext().getPackageManager();
			packageInfo = packageManager.getPackageInfo(pkgName,
					PackageManager.GET_META_DATA);
			versionValue = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			return versionValue;
		}
		return versionValue;
	}

	public static String getCDNServer()
	{
		// The system property mazec.cdn.server, when set, names the server instead.
		return System.getProperty("mazec.cdn.server", "https://cdn.vendor.example/");
	}

	/**
	 * Returns the State code from downloadSysInfo and stores a failed request's ERROR in m_state.
	 * Holds the Context until the task ends.
	 */
	class DownloadTask extends AsyncTask<String, Void, Integer> {

		Context m_context;

		public DownloadTask(Context context) {
			this.m_context = context;
		}

		@Override
		protected Integer doInBackground(String... params) {
			int state = downloadSysInfo(m_context, params[0]);
			// A read body has already set LOADED or ERROR in connectionDidFinishLoading.
			if (state != State.LOADED) {
				// Overwrites LOADING with ERROR when the request or read failed, so m_state leaves
				// LOADING even when no body reached the parser.
				m_state = state;
			}
			return state;
		}

	}

    /**
     * Reads the named asset file into one string, with the buffer sized by available() and decoded
     * with the platform default charset; an IOException from opening propagates.
     */
    private static String getStringFromAssets(Context context, String fileName) throws IOException {
        InputStream is = context.getAssets().open(fileName);

        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();
        String str = new String(buffer);

        return str;
    }
}
