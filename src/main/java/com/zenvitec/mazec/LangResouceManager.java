/*
 * Tracks which of a fixed set of language codes are purchased and have a usable installed resource
 * directory, and installs or deletes those resources. Language state is built lazily by
 * reloadLanguages into an unmodifiable list and map, and installs and deletes call setNeedReload
 * so the next getter rebuilds it. An installed directory counts only if its manifest major version
 * lies in a range read once from the lang-resources.json asset. When ja_JP has no resource,
 * checkInitialLanguages copies bundled assets in a background task, then asks the running input
 * method to reload and notifies registered listeners.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.util.FileUtil;
import com.zenvitec.mazec.util.JSONUtil;
import com.zenvitec.mazec.util.LocaleUtil;
import com.zenvitec.mazec.util.ResourceUtil;
import com.zenvitec.mazec.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 言語リソースマネージャ
 */
public class LangResouceManager {

	/**
	 * 言語情報<br>
	 */
	static class LangInfo {
		final String mName ;
		boolean mPurchased ;
		/**
		 * Null when the directory lacks a readable manifest or its major version is outside the
		 * supported range; hasResource tests exactly this.
		 */
		VersionInfo mVersion ;
		LangInfo(String name) { mName = name ; }
		boolean hasResource() { return mVersion != null ; }
	}

	/**
	 * 言語毎のバージョン情報
	 */
	public static class VersionInfo {
		public final int mVerMajor ;
		public final int mVerMinor ;
		VersionInfo(int verMajor, int verMinor) {
			mVerMajor = verMajor ;
			mVerMinor = verMinor ;
		}
	}

	/**
	 * 言語毎の動作可能バージョン情報
	 */
	public static class SupportedVersionInfo {
		/**
		 * Only mVerMin and mVerMax are read in this class, as an inclusive range for the manifest
		 * major version.
		 */
		public final int mVer ;
		public final int mVerMin ;
		public final int mVerMax ;
		SupportedVersionInfo(int ver, int verMin, int verMax) {
			mVer = ver ;
			mVerMin = verMin ;
			mVerMax = verMax ;
		}
	}

	// Master list of all supported languages.
	static private final List<String> ALL_LANGS ;
	static {
		// This order is the order getLanguageList and getAvailableLanguages report languages in;
		// codes outside this list are ignored everywhere, including purchases and installed
		// directories.
		List<String> langs = new ArrayList<String>();
		langs.add("ja_JP") ;
		langs.add("en_US") ;
		langs.add("fr_FR") ;
		langs.add("de_DE") ;
		langs.add("it_IT") ;
		langs.add("es_ES") ;
		langs.add("ru_RU") ;
		langs.add("pt_BR") ;
		langs.add("nl_NL") ;
		langs.add("pl_PL") ;
		langs.add("zh_CN") ;
		langs.add("zh_TW") ;
		langs.add("ko_KR") ;
		ALL_LANGS = Collections.unmodifiableList(langs) ;
	}

	// Singleton instance
	private static LangResouceManager mInstance ;

	private Context mCtx ;
	private List<LangInfo> mLangs ;
	private Map<String, LangInfo> mName2LangMap ;
	private File mLangDir ;
	private Map<String, SupportedVersionInfo> mSupportedLangVerMap ;
	/**
	 * Non-null while the initial install runs, so repeated checkInitialLanguages calls start it
	 * only once.
	 */
	private AsyncTask<Context, Void, Integer> mInitLangInstallTask ;
	/**
	 * The most recently added listener is at the head, so notification runs in reverse order of
	 * registration.
	 */
	private Cons<Listener> mListeners ;

	/**
	 * シングルトンインスタンスを取得します。
	 * @param ctx Android Context
	 * @return シングルトンインスタンス
	 */
	public static LangResouceManager getInstance(Context ctx) {
		// The first Context passed is kept for the life of the process; contexts from later
		// callers are ignored.
		if ( mInstance == null ) {
			synchronized( LangResouceManager.class ) {
				if ( mInstance == null ) {
					mInstance = new LangResouceManager(ctx) ;
				}
			}
		}
		return mInstance ;
	}

	/**
	 * コンストラクタ
	 */
	private LangResouceManager(Context ctx) {
		mCtx = ctx ;
		// The directory is handed to the native library once, at construction, so every install
		// must move resources into this same path.
		mLangDir = MazecConfig.getLanguageBaseDirectory(mCtx) ;

		// ネイティブコード(Mazecライブラリ)向けに共通語リソースリソースディレクトリを設定
		MazecRACLibJNI.setIMResourceDirectory( mLangDir.getAbsolutePath() ) ;
	}

	/**
	 * すべてのサポートされている言語情報を取得します。
	 * @returns 言語情報リスト
	 */
	protected synchronized List<LangInfo> getLanguageList() {
		if ( mLangs == null ) {
			reloadLanguages() ;
		}
		return mLangs ;
	}

	/**
	 * 言語コードをキーとして言語情報を取得するマップを取得します。
	 * @returns 言語情報マップ
	 */
	protected synchronized Map<String, LangInfo> getLanguageMap() {
		if ( mName2LangMap == null ) {
			reloadLanguages() ;
		}
		return mName2LangMap ;
	}

	/**
	 * 次回アクセス時に言語リストの再読み込みさせるようにします。
	 */
	public void setNeedReload() {
		synchronized(this) {
			// Both caches are dropped together; getLanguageList and getLanguageMap each rebuild
			// both when they find theirs null.
			mLangs = null ;
			mName2LangMap = null ;
		}
	}

	/**
	 * サポートする言語リストを再読み込みします。<br>
	 */
	protected void reloadLanguages() {
		synchronized(this) {
			// * 全ての言語を含むリストを生成します。
			List<LangInfo> langs = new ArrayList<LangInfo>() ;
			Map<String, LangInfo> map = new HashMap<String, LangInfo>() ;

			// * すべてのサポートしている言語を項目として追加します。
			for ( String l : ALL_LANGS ) {
				LangInfo li = new LangInfo(l) ;
				langs.add(li) ;
				map.put(l, li) ;
			}

			// * ja_JP は最初から使用できます。
			LangInfo li = map.get("ja_JP") ;
			if ( li != null ) {
				// ja_JP is usable without any purchase.
				li.mPurchased = true ;
			}

			// * 購入された言語リストを取得
			PurchaseManager pm = PurchaseManager.getInstance() ;
			for ( String pl : pm.getPurchasedLanguages(mCtx) ) {
				li = map.get(pl) ;
				if ( li != null ) {
					li.mPurchased = true ;
				}
			}

			// * 共通語リソースのバージョンを確認します。
			if ( mLangDir.exists() == true && mLangDir.isDirectory() ) {
				// Only entries named exactly like a code in ALL_LANGS, such as en_US, are
				// examined; anything else in the directory is skipped.
				for ( File f : mLangDir.listFiles() ) {
					li = map.get(f.getName()) ;
					if ( li != null ) {
						li.mVersion = checkLanguageResource(f) ;
					}
				}
			}

			// * 言語リストマップ全体をキャッシュ
			mLangs = Collections.<LangInfo>unmodifiableList(langs) ;
			mName2LangMap = Collections.unmodifiableMap(map) ;
		}
	}

	/**
	 * 指定された言語のリソースの有無とバージョンをチェックします。
	 * @param langDir 言語毎の共通語リソースディレクトリ
	 * @return バージョン情報、共通語リソースが存在しない場合は <code>null</code>
	 */
	protected VersionInfo checkLanguageResource(File langDir) {
		VersionInfo info = null ;
		if ( langDir.isDirectory() ) {
			File manifest = new File(langDir, "manifest.json") ;
			if ( manifest.exists() ) {
				try {
					JSONObject json = JSONUtil.load(manifest) ;
					// Example: version "2.5" splits into major 2 and minor 5 and is accepted when
					// the supported range is 1 to 3; a bare "2" has one part and gives null. Only
					// the major number is range-checked.
					String[] vers = json.getString("version").split("\\.") ;
					if ( vers.length >= 2 ) {
						int verMajor = Integer.parseInt(vers[0], 10) ;
						int verMinor = Integer.parseInt(vers[1], 10) ;
						// For a language with no entry in lang-resources.json this is null, and
						// the resulting exception is caught below, leaving the result null as for
						// an unreadable manifest.
						SupportedVersionInfo verInfo = getSupportedVersion(langDir.getName()) ;
						if ( ( verInfo.mVerMin <= verMajor ) && ( verMajor <= verInfo.mVerMax ) ) {
							info = new VersionInfo(verMajor, verMinor) ;
						}
					}
				} catch (Exception e) {
					Log.w("Mazec", "cannot read language resource manifest file", e) ;
				}
			}
		}
		return info ;
	}

	/**
	 * アプリと共に配置されている各言語リソースの対応バージョン情報を取得します。
	 * @param lang 言語コード
	 * @return バージョン情報
	 * @throws Exception
	 */
	public SupportedVersionInfo getSupportedVersion(String lang) throws Exception {
		// The asset is parsed once and cached; a failed read is logged and rethrown, and the map
		// stays null so the next call tries again.
		if ( mSupportedLangVerMap == null ) {
			synchronized(this) {
				try {
					Map<String, SupportedVersionInfo> map = new HashMap<String, SupportedVersionInfo>() ;
					InputStream is = mCtx.getResources().getAssets().open("lang-resources.json") ;
					try {
						JSONObject json = JSONUtil.load(is) ;
						for ( String l : ALL_LANGS ) {
							// Languages absent or null in the asset get no entry, so get returns
							// null for them.
							if ( !json.isNull(l) ) {
								JSONObject lvi = json.getJSONObject(l) ;
								map.put( l, new SupportedVersionInfo(lvi.getInt("version"), lvi.getInt("version-min"), lvi.getInt("version-max")) ) ;
							}
						}
						mSupportedLangVerMap = Collections.unmodifiableMap(map) ;
					}
					finally {
						is.close() ;
					}
				}
				catch (Exception e) {
					Log.w("Mazec", "cannot read language resource version resource", e) ;
					throw e ;
				}
			}
		}
		return mSupportedLangVerMap.get(lang) ;
	}

	/**
	 * 指定された言語の共通語リソースのバージョン情報を取得します。
	 * @param lang 言語コード
	 * @return バージョン情報、存在しない場合は <code>null</code>
	 */
	public VersionInfo getVersion(String lang) throws Exception {
		LangInfo li = getLanguageMap().get(lang);
		return (li == null ) ? null : li.mVersion ;
	}

	/**
	 * 条件を満たす言語の一覧を取得します。
	 * @param checkPurchased true=購入されていて使用可能か確認します。
	 * @param checkResource true=共通語リソースが存在しているか確認します。
	 * @return 言語コードのリスト
	 */
	public List<String> getAvailableLanguages(boolean checkPurchased, boolean checkResource) {
		List<String> langs = new ArrayList<String>() ;
		for ( LangInfo li : getLanguageList() ) {
			// A false flag disables its test; e.g. (true, true) keeps ja_JP only when its resource
			// directory is valid, and drops a purchased language with no installed resource.
			if ( ( ( !checkPurchased ) || li.mPurchased ) && ( ( !checkResource ) || li.hasResource() ) ) {
				langs.add(li.mName) ;
			}
		}
		return langs ;
	}

	/**
	 * 指定された言語の共通語リソースの存在、購入状態を確認します。
	 * @param lang 言語コード
	 * @param checkPurchased true=購入されていて使用可能か確認します。
	 * @param checkResource true=共通語リソースが存在しているか確認します。
	 * @return 結果
	 */
	public boolean isAvailable(String lang, boolean checkPurchased, boolean checkResource) {
		LangInfo li = getLanguageMap().get(lang) ;
		return ( ( li != null ) && ( ( !checkPurchased ) || li.mPurchased ) && ( ( !checkResource ) || li.hasResource() ) ) ;
	}

	/**
	 * アルファベット言語の共通語リソース存在、購入状態を確認します。
	 * @param checkPurchased true=購入されていて使用可能か確認します。
	 * @param checkResource true=共通語リソースが存在しているか確認します。
	 * @return 結果
	 */
	public boolean isLatinAvailable(boolean checkPurchased, boolean checkResource) {
		boolean res = false ;
		for ( LangInfo li : getLanguageList() ) {
			// Stops at the first Latin-script language that passes both enabled tests.
			if (  LocaleUtil.isLatinLanguage( li.mName ) && ( ( !checkPurchased ) || li.mPurchased ) && ( ( !checkResource ) || li.hasResource() ) ) {
				res = true ;
				break ;
			}
		}
		return res ;
	}

	/**
	 * 言語パッケージを展開し、言語資材をデプロイメントディレクトリに配置します。
	 * @param packageFile 言語パッケージファイルまたはディレクトリ
	 * @return 配置した言語数
	 * @throws IOException
	 */
	public int installLanguagePackage(File packageFile) throws IOException {
		MazecIms ims = MazecIms.getInstance() ;
		boolean needReload = false ;
		int nLang = 0 ;

		// packageFile may be an archive or a directory; each top-level entry of the unpacked
		// result is a candidate language directory validated by checkLanguageResource.
		File unpackedDir = ZipUtil.unzip(mCtx, packageFile) ; 
		try {
			for ( File f : unpackedDir.listFiles() ) {
				VersionInfo ver = checkLanguageResource(f) ;
				if ( ver != null ) {
					// Free language resource in memory not to lock resource file.
					String langName = f.getName() ;
					if ( ims != null ) {
						// The resource is freed before the move so the IME does not hold files
						// being replaced; needReload records whether anything was released, which
						// can only happen when ims is non-null.
						needReload |= ims.freeLanguageResource(langName) ;
					}

					// Copy language resource
					File dest = new File(mLangDir, langName) ;
					if ( FileUtil.move(mCtx, f, dest ) ) {
						nLang++ ;
					}
				}
			}
		} finally {
			// Runs even if a move throws, so languages already moved are seen on the next lookup
			// and the unpacked copy is always deleted.
			if ( nLang > 0 ) {
				setNeedReload() ;
			}
			if ( needReload ) {
				// needReload can only be true when ims was non-null above.
				ims.reloadLanguageResource() ;
			}
			FileUtil.delete(unpackedDir) ;
		}

		return nLang ;
	}

	/**
	 * インストールされている言語をすべて削除し不可用にします。
	 */
	public void deleteInstalledLanguagePackages() {
		MazecIms ims = MazecIms.getInstance() ;

		// Delete all langugage packages.
		for ( File f : mLangDir.listFiles() ) {
			if ( ims != null ) {
				ims.freeLanguageResource(f.getName()) ;
			}
			FileUtil.delete(f) ;
		}

		// Tell LanguageResouceManager to reload.
		setNeedReload() ;
		if ( ims != null ) {
			ims.reloadLanguageResource() ;
		}
	}

	/**
	 * 初期言語リソースの有無を確認し、無ければアプリケーション同梱アセットからデプロイメントディレクトリに展開します。
	 */
	public boolean checkInitialLanguages() {
		// Returns whether ja_JP had a resource before this call; false means an install was
		// started or is already running, and listeners hear when it ends.
		boolean hasLangs = isAvailable("ja_JP", false, true) ;
		if ( !hasLangs ) {
			installInitialLanguages(MazecIms.getInstance()) ;
		}
		return hasLangs ;
	}
	private void installInitialLanguages(MazecIms ims) {
		if ( mInitLangInstallTask == null ) {
			synchronized(this) {
				// The second check inside the lock keeps two callers from each starting a task.
				if ( mInitLangInstallTask == null ) {
					mInitLangInstallTask = new AsyncTask<Context, Void, Integer>() {
						@Override
						protected Integer doInBackground(Context... params) {
							int result = 0 ;
							Context ctx = params[0] ;
							try {
								// Create temporary directory to process lang resource
								File workDir = FileUtil.createWorkingDirectory(ctx) ;
								try {
									// Unpackage lang resource in assets to working directory.
									ResourceUtil.copyAssetDirectory(ctx, "lang", workDir.getAbsolutePath()) ;

									// Install all language resources to deployment folder.
									for ( File dir : workDir.listFiles() ) {
										// Sums the languages installed from each packaged
										// directory, e.g. packages of 3 and 1 give 4; an
										// IOException stops the loop and the sum so far is
										// returned.
										result += installLanguagePackage(dir) ;
									}
								}
								finally {
									FileUtil.delete(workDir) ;
								}
							}
							catch( IOException e ) {
								Log.e("mazec", "Failed to copy assets lang directory.") ;
							}
							return result ;
						}
						@Override
						protected void onCancelled() {
							// Cancellation and completion share the same cleanup, so listeners are
							// notified either way.
							onInstallInitialLanguagesDone() ;
						}
						@Override
						protected void onPostExecute(Integer result) {
							onInstallInitialLanguagesDone() ;
						}
					};
					mInitLangInstallTask.execute(mCtx) ;
				}
			}
		}
	}

	/**
	 * 初期言語のデプロイメント完了時にステータス更新と通知をします。
	 */
	private void onInstallInitialLanguagesDone() {
		synchronized(this) {
			// Cleared first so a later checkInitialLanguages can start a new install if ja_JP is
			// still missing.
			mInitLangInstallTask = null ;
		}

		// Reload language resource on Mazec IME
		MazecIms ims = MazecIms.getInstance() ;
		if ( ims != null ) {
			ims.reloadLanguageResource() ;
		}

		// Notify initial language installed to all registered listeners.
		if ( mListeners != null ) {
			// A listener that removes itself during its callback does not break the walk, because
			// removal rewrites only a predecessor's link, never the current cell's cdr.
			for (Cons<Listener> ls = mListeners ; ls != null ; ls = ls.cdr() ) {
				ls.car().initialLanguagesInstalled() ;
			}
		}
	}

	/**
	 * 言語リソース変更リスナー
	 */
	public interface Listener {
		public void initialLanguagesInstalled() ;
	}

	/**
	 * リスナーを登録します。
	 * @param l 登録するリスナー
	 */
	public void addListener(Listener l) {
		if ( l != null ) {
			// Prepends; adding the same listener twice makes it appear twice.
			mListeners = new Cons<Listener>(l, mListeners) ;
		}
	}

	/**
	 * リスナーを削除します。
	 * @param l 削除するリスナー
	 */
	public void removeListener(Listener l) {
		if ( mListeners != null ) {
			// The head may change, so the returned list replaces the field.
			mListeners = mListeners.remove(l) ;
		}
	}

	// Simple list implementation.
	static class Cons<T> {
		private T mCar ;
		private Cons<T> mCdr ;

		public Cons(T car, Cons<T> cdr) {
			mCar = car ;
			mCdr = cdr ;
		}
		public T car() { return mCar; }
		public Cons<T> cdr() { return mCdr; }
		public Cons<T> remove(T node) {
			Cons<T> cons = this ;
			// Identity comparison; only the first matching cell is dropped. Example: for A then B
			// then C, removing B sets A's cdr to C and returns A; removing A returns the list
			// starting at B.
			if ( mCar == node ) {
				cons = mCdr ;
			}
			else if ( mCdr != null ) {
				mCdr = mCdr.remove(node) ;
			}
			return cons ;
		}
	}
}
