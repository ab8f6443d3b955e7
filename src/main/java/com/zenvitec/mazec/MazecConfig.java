/*
 * Constants and static helpers for the input method: preference keys, file names, update-check
 * intervals and per-language rules. Language support is decided by fixed locale checks. Each check
 * accepts ja_JP, while en_US is accepted only for the conversion user dictionary and user words.
 * Those checks map a locale to a dictionary file name, which is then resolved to a path through
 * the Context's files or databases storage. Recognition learning limits and the segmentation debug
 * switch are mutable static fields, so every caller in the process shares them and they are not
 * stored per language.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MazecConfig {
    /**
     * Constant switches, all false; because they are compile-time constants, changing one requires
     * rebuilding the app.
     */
    public static final boolean DEBUG = false;
    public static final boolean INFO  = false;
    public static final boolean STROKE_DEBUG = false;

    public static final String APP_PACKAGE_NAME				= "com.zenvitec.mazec";
    public static final String BETA_APP_PACKAGE_NAME		= "com.zenvitec.mazecbeta";
    public static final String TRIAL_APP_PACKAGE_NAME		= "com.zenvitec.mazectrial";
    public static final String SEVENNOTES_APP_PACKAGE_NAME	= "com.sevenknowledge.sevennotesproduct";
    /**
     * PACKAGE_NAME is the release package, so the store URI and anything else built from it target
     * that package and not the beta or trial ones.
     */
    public static final String PACKAGE_NAME					= APP_PACKAGE_NAME;

    public final static String CLASS_MUSH_PROXY_ACTIVITY    = "com.zenvitec.mazec.MushProxyActivity";
    /**
     * Built from APP_PACKAGE_NAME, so it names the activity class inside the release package.
     */
    public final static String ADDON_STORE_ACTIVITY_CLASS_NAME
            = MazecConfig.APP_PACKAGE_NAME + ".AddonStoreActivity";
    public static final String PREF_CLASS_NAME              = "com.zenvitec.mazec.MazecPreferenceActivity";

    /**
     * Marker file name that getInstallFile resolves inside the app's private files directory.
     */
    public static final String INSTALL_FILE_NAME=".install";

    public static final String DEFAULT_LANG = "ja_JP";


    /* PREFERENCE の KEY */
    public static final String PREF_KEY_IS_DISP_FILTER_LIST		= "is_disp_filter_list";
    public static final String PREF_KEY_IS_DISP_COLOR_LIST		= "is_disp_color_list";
    public static final String PREF_KEY_IS_DISP_WIDTH_LIST		= "is_disp_width_list";
    public static final String PREF_KEY_SELECTED_FILTERS 		= "selected_filters";
    public static final String PREF_KEY_SELECTED_COLOR   		= "selected_color";
    public static final String PREF_KEY_SELECTED_LWT     		= "selected_lwt";	// Line Width Type
    public static final String PREF_KEY_IS_BASELINE_UP		    = "is_baseline_up";

    public final static String PREF_KEY_FULLSCREEN_ENABLED =
            "fullscreen_enabled";


    // 自動ストローク確定 / 自動スクロール関連キー
    public static final String PREF_KEY_AUTO_COMMIT_STROKE_ENABLED 	= "auto_commit_enabled";
    public static final String PREF_KEY_AUTO_COMMIT_STROKE_DELAY  	= "auto_commit_delay";
    public static final String PREF_KEY_AUTO_SCROLL_ENABLED        = "auto_scroll_enabled";
    public static final String PREF_KEY_AUTO_SCROLL_AREA_WIDTH     = "auto_scroll_area_width";
    public static final String PREF_KEY_AUTO_SCROLL_DELAY          = "auto_scroll_delay";
    public static final String PREF_KEY_INPUT_MODE_IN_REEDIT       = "input_mode_in_reedit";
    public static final String PREF_KEY_SHOW_CNV_CANDIDATES		   = "show_cnv_candidates";
    public static final String PREF_KEY_IS_HIGHER_HW_PANEL         = "is_higher_hw_panel";

    public static final String PREF_KEY_USE_BUTTON_TYPE			   = "use_button_type";

    // Preference Key constant,
    public static final String PREF_KEY_LAST_NOTIFICATION_CHECK_TIME
            = "last_notifed_datetime";
    public static final String PREF_KEY_LAST_NOTIFICATION_CHECK_ID
            = "last_notified_msg_id";

    public static final String PURCHASE_PRODUCT_PREFIX
            = "PurchaseProduct:";
    public static final String SYNC_PURCHASE_PRODUCT_PREFIX
            = "SyncPurchaseProduct:";
    public static final String DEV_AUTO_RESTORE_PRODUCTS
            = "DevAutoRestore";
    public static final String DEV_RESTORE_PRODUCTS_PREFIX
            = "DevRestoreProducts:";
    public static final String UPDATE_DIC_PREFIX
            = "UpdateDic:";

    public static final String UPDATE_CHECKED_DATE
            = "UpdateCheckedDate";
    /**
     * Pattern with seconds and a numeric time-zone offset (Z); the query date below uses the same
     * pattern.
     */
    public static final String UPDATE_CHECKED_DATE_FORMAT
            = "yyyy/MM/dd HH:mm:ss Z";
    /**
     * 86400000 ms = 24 × 60 × 60 × 1000, one day between update checks.
     */
    public static final long UPDATE_CHECK_INTERVAL_IN_MSEC
            = 86400000L;

    /**
     * 21600000 ms = 6 × 3600000, six hours, a quarter of the check interval above.
     */
    public static final long UPDATE_QUERY_INTERVAL_IN_MSEC
            = 21600000L;
    public static final String PREF_KEY_UPDATE_QUERY_DATE =
            "last_update_query_date";
    public static final String UPDATE_QUERY_DATE_FORMAT
            = "yyyy/MM/dd HH:mm:ss Z";

    /**
     * The weak-coupling distance is four times the strong one (20.0 against 5.0); both are private
     * and read only through the getters at the end of the class.
     */
    private final static double FOUNTAIN_PEN_WEAK_COUPLING_CLUSTERING_DISTANCE = 20.0;

    private final static double FOUNTAIN_PEN_STRONG_COUPLING_CLUSTERING_DISTANCE = 5.0;

	/* モードの指定 */
    /**
     * プリファレンスの入力言語用キー
     */
    public static final String PREF_KEY_INPUT_LANGUAGE = "input_language";

    /**
     * プリファレンスの入力モード用キー
     */
    public static final String PREF_KEY_INPUT_MODE = "input_mode";

    /**
     * プリファレンスの直前快適入力用キー
     */
    public static final String PREF_KEY_MAZEC_ENABLE_PREV_NEXT_KEYS = "is_prev_next_keys_enabled";

    /**
     * プリファレンスの自動学習有効用キー
     */
    public static final String PREF_KEY_MAZEC_ENABLE_LEARNING = "is_auto_learning_enabled";

    /**
     * プリファレンスの快適入力高さランク用キー
     */
    public static final String PREF_KEY_MAZEC_HEIGHT_RANK = "mazec_height_rank";

    /**
     * プリファレンスの設定画面アクセスパスワード用キー
     */
    public static final String PREF_KEY_MAZEC_SETTING_PASSWORD = "mazec_setting_password";

    /**
     * Conversion user dictionary file names, resolved under the app's databases directory by
     * getConvertUserDictionary.
     */
    public static final String CONVERT_USR_DIC_JAJP = "writableJAJP.dic";
    public static final String CONVERT_USR_DIC_EN = "writableEN.dic";

    /**
     * 認識学習データ：暗黙学習＆明示学習 言語毎の辞書（JAJP）
     */
    public static final String RECOGNITION_IMPLICIT_LEARNING_DIC_JAJP = "ja_JP_impl.res";
    /**
     * Recognition learning file names, resolved under the app's files directory, not the databases
     * directory.
     */
    public static final String RECOGNITION_EXPLICIT_LEARNING_DIC_JAJP = "ja_JP_expl.res";

	/** プリファレンスの変換学習用キー */
    public static final String PREF_KEY_LEARN_CONVERSION_ENABLED = "learn_conversion_enabled";

    /** プリファレンスの認識学習用キー */
    public static final String PREF_KEY_LEARN_RECOGNITION_ENABLED = "learn_recognition_enabled";

    /** Word spacing coefficient setting.(only Latin languages available) */
    public static final String PREF_KEY_WORDSPACING_COEF = "wordspacing_coef";

    public static final String PREF_KEY_IS_SHOW_ADVERTISEMENT   =   "is_show_advertisement";

    /** 認識学習：暗黙学習 制限文字数 */
    static final int	RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT = 800;
    /** 認識学習：明示学習 制限文字数 */
    static final int	RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT = 200;


    /**
     * Only builds the path; getFileStreamPath does not create the file, so callers must check
     * whether it exists.
     */
    static public File getInstallFile( Context context )
    {
        return context.getFileStreamPath(INSTALL_FILE_NAME);
    }

    /**
     * getDir creates the private directory when it is missing, so the returned directory already
     * exists.
     */
    static public File getLanguageBaseDirectory( Context context )
    {
        return context.getDir("lang", Context.MODE_PRIVATE);
    }

    /**
     * Store link built from PACKAGE_NAME, so it opens the details page of the release package.
     */
    public static final String URI_PRODUCT_ON_GOOGLE_PLAY = "market://details?id=" + PACKAGE_NAME;

    /**
     * 言語ごとのユーザ文字・単語辞書ファイル名を返す。
     *
     * @param language ロケール
     * @return ファイル名
     */
    public static String getConvertUserDictionaryFileName(Context context, String language) {
        // Exact, case-sensitive match: ja_JP and en_US each get their own file and any other
        // locale gets null; language must be non-null because equals is called on it.
        if (language.equals("ja_JP"))
            return CONVERT_USR_DIC_JAJP;
        else if (language.equals("en_US"))
            return CONVERT_USR_DIC_EN;
        else
            return null;
    }

    /**
     * 言語ごとのユーザ文字・単語辞書ファイルを返す。
     *
     * @param language ロケール
     * @return ファイル
     */
    public static File getConvertUserDictionary(Context context, String language)
    {
        String f = getConvertUserDictionaryFileName(context, language);
        // Languages without a conversion dictionary return null instead of a path.
        if (f==null) return null;

        // Resolves the name inside the app's databases directory without opening or creating the
        // file.
        return context.getDatabasePath(f);
    }

    public static File getDatabasesDir(Context context)
    {
        // 既定言語のユーザ辞書があるディレクトリを返す
        File dic = getConvertUserDictionary(context, DEFAULT_LANG);
        // DEFAULT_LANG is ja_JP, which always has a file name, so this yields the databases
        // directory; the null branch only applies if the default maps to no file.
        if (dic != null) {
            return dic.getParentFile();
        } else {
            return null;
        }
    }

    /**
     * Accepts null, unlike getConvertUserDictionaryFileName; the accepted locales are exactly
     * those that have a conversion user dictionary file.
     */
    public static boolean isUserWordAvailable(final String lang)
    {
        return lang != null && (lang.equals("ja_JP") ||
                lang.equals("en_US"));
    }

    /**
     * Segmentation markers are offered only for ja_JP; null gives false.
     */
    public static boolean isSegmentationMarkerAvailable(final String lang)
    {
        return lang != null && lang.equals("ja_JP");
    }


    /** スクリーンのクラスタリング情報を表示する */
    private static boolean bDebugShowRecognitionSegmentationPoints = false;
    /**
     * Process-wide switch: a value set here is seen by every reader until it is set again, and it
     * is never persisted.
     */
    public static void setDebugShowRecognitionSegmentationPoints(boolean bDebugShow)	{bDebugShowRecognitionSegmentationPoints = bDebugShow;}
    public static boolean getDebugShowRecognitionSegmentationPoints() {return bDebugShowRecognitionSegmentationPoints;}


    // 認識学習が有効なロケール
    public static String[] RECOG_LEARN_ENABLE_LOCALES = {"ja_JP"};

    /**
     * テキスト抽出用デバイスタグ生成メソッド
     */
    public static String getRecogLearningDeviceTag(Context context) {
        // Format version written right after the leading A, so every tag starts with A01.
        final String formatVer = "01";

        // デバイスタグ生成
        StringBuilder sb = new StringBuilder();
        // Fields are joined with no separators, each introduced by its letter and colon. Example:
        // model X at 1080x1920 px and density 3.0 gives A01N:"X"V:<release>R:1920x1080S:640x360.
        sb.append("A" + formatVer);
        sb.append("N:" + "\"" + android.os.Build.MODEL + "\"");
        sb.append("V:" + android.os.Build.VERSION.RELEASE);

        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        android.view.Display disp = wm.getDefaultDisplay();
        int dispWidthPx = disp.getWidth();
        int dispHeightPx = disp.getHeight();
        // Dividing pixels by density and casting to int truncates, e.g. 1080 / 2.625 = 411.43
        // becomes 411.
        float dencity = context.getResources().getDisplayMetrics().density;
        int dispWidthDip = (int)(dispWidthPx / dencity );
        int dispHeightDip = (int)(dispHeightPx / dencity );

        // Height comes before width in both the R (pixel) and S (dip) fields.
        sb.append(String.format("R:%dx%d", dispHeightPx, dispWidthPx));
        sb.append(String.format("S:%dx%d", dispHeightDip, dispWidthDip));

        return sb.toString();
    }



    /**
     * 指定言語の implicit learning が有効とするかどうかを返す。
     * @param language  "ja_JP"とかって言う文字列、基本はLangResourceManagerでインストールされる言語
     * @return  true:使用可能　false:使用不可
     */
    public static boolean isRecognitionLearningAvailable(String language) {
        // Linear scan of RECOG_LEARN_ENABLE_LOCALES with exact matching; null or an unlisted
        // locale gives false.
        if (null != language) {
            for (final String lang: RECOG_LEARN_ENABLE_LOCALES) {
                if ( language.equals(lang) ) {
                    return true;
                }
            }
        }
        return false;	// 指定の言語のimplicit learningは未サポート
    }
    /**
     * 指定言語の implicit learning が有効とするかどうかを返す。
     * @param languageList  ["ja_JP"], ["en_US"] とかの配列、基本はLangResourceManagerでインストールされる言語リスト
     * @return  true:使用可能　false:使用不可
     */
    public static boolean isRecognitionLearningAvailable( List<String> languageList ) {
        // Returns true at the first qualifying locale; null or an empty list gives false. Example:
        // [en_US, ja_JP] returns true on the second element.
        if (null != languageList) {
            for (final String locale: languageList) {
                if ( isRecognitionLearningAvailable(locale)) {   // MazecConfigの対応確認を利用
                    return true;
                }
            }
        }
        return false;	// いずれもimplicit learningが未サポート
    }
    /*
     * @param languageList  ["ja_JP"], ["en_US"] とかの配列、基本はLangResourceManagerでインストールされる言語リスト
     * @return ["ja_JP"], ["en_US"] とかの配列（実際に存在して、かつ実装側が対応しているflagを追加）
     */
    public static List<String> GetRecognitionLearningAvailableLanguages( List<String> languageList ) {
        // Always returns a new list, never null; input order and duplicates are kept, so [ja_JP,
        // en_US, ja_JP] gives [ja_JP, ja_JP].
        List<String> resLocales = new ArrayList<String>();
        if (null != languageList) {
            for (final String locale: languageList) {
                if ( isRecognitionLearningAvailable(locale)) {   // MazecConfigの対応確認を利用
                    resLocales.add(locale);
                }
            }
        }
        return resLocales;
    }

    /**
     * 言語ごとの暗黙学習辞書ファイル名を返す.
     * @param language ロケール
     * @return ファイル名
     */
    private static String getRecognitionImplicitLearningDictionaryFilename(final String language) {
        // Only ja_JP has a recognition learning file; language must be non-null because equals is
        // called on it.
        if (language.equals("ja_JP")) {
            return RECOGNITION_IMPLICIT_LEARNING_DIC_JAJP;
        }

        return null;	// 該当なし
    }
    /**
     * 言語ごとの明示学習辞書ファイル名を返す.
     * @param language ロケール
     * @return ファイル名
     */
    private static String getRecognitionExplicitLearningDictionaryFilename(final String language) {
        if (language.equals("ja_JP")) {
            return RECOGNITION_EXPLICIT_LEARNING_DIC_JAJP;
        }

        return null;	// 該当なし
    }
    /**
     * 言語ごとの暗黙学習辞書ファイルを返す。
     *
     * @param context コンテキスト
     * @param language ロケール
     * @return ファイル
     */
    public static java.io.File getRecognitionImplicitLearningDictionary(final Context context, final String language)
    {
        // A null file name means this language has no dictionary; otherwise the path is in the
        // files directory and the file is not created here.
        final String f = getRecognitionImplicitLearningDictionaryFilename(language);
        if (f==null) return null;

        return context.getFileStreamPath(f);
    }
    /**
     * 言語ごとの明示学習辞書ファイルを返す。
     *
     * @param context コンテキスト
     * @param language ロケール
     * @return ファイル
     */
    public static java.io.File getRecognitionExplicitLearningDictionary(final Context context, final String language)
    {
        // Same resolution as the implicit dictionary, using the explicit file name.
        final String f = getRecognitionExplicitLearningDictionaryFilename(language);
        if (f==null) return null;

        return context.getFileStreamPath(f);
    }

    /**
     * One limit of each kind is shared by all supported languages; the language arguments below
     * only gate access, so setting a limit for one supported locale changes it for every supported
     * locale.
     */
    private static int _recognitionImplicitLearningLimit = RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT;
    private static int _recognitionExplicitLearningLimit = RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT;

    public static int getRecognitionImplicitLearningLimit(String language) {
        // Unsupported languages report 0, the same value that isRecognitionImplicitLearningEnabled
        // treats as disabled.
        if (!isRecognitionLearningAvailable(language)) {
            return 0;
        }

        return _recognitionImplicitLearningLimit;
    }
    public static void resetRecognitionImplicitLearningLimit(String language) {
        if (!isRecognitionLearningAvailable(language)) {
            return;
        }
        _recognitionImplicitLearningLimit = RECOGNITION_IMPLICIT_LEARNING_LIMIG_DEFAULT;
    }
    /**
     * Ignored for unsupported languages; any value is stored, 0 turns implicit learning off for
     * every supported language, and any nonzero value, even a negative one, counts as enabled.
     */
    public static void setRecognitionImplicitLearningLimit(String language, int limit) {
        if (!isRecognitionLearningAvailable(language)) {
            return;
        }
        _recognitionImplicitLearningLimit = limit;
    }
    public static boolean isRecognitionImplicitLearningEnabled(String language) {
        // Requires both a supported language and a nonzero shared limit.
        return (isRecognitionLearningAvailable(language) && (_recognitionImplicitLearningLimit != 0));
    }
    public static int getRecognitionExplicitLearningLimit(String language) {
        if (!isRecognitionLearningAvailable(language)) {
            return 0;
        }

        return _recognitionExplicitLearningLimit;
    }
    public static void resetRecognitionExplicitLearningLimit(String language) {
        if (!isRecognitionLearningAvailable(language)) {
            return;
        }
        _recognitionExplicitLearningLimit = RECOGNITION_EXPLICIT_LEARNING_LIMIG_DEFAULT;
    }
    /**
     * Same gating as the implicit setter; reset restores 200, and a stored 0 disables explicit
     * learning.
     */
    public static void setRecognitionExplicitLearningLimit(String language, int limit) {
        if (!isRecognitionLearningAvailable(language)) {
            return;
        }
        _recognitionExplicitLearningLimit = limit;
    }
    public static boolean isRecognitionExplicitLearningEnabled(String language) {
        return (isRecognitionLearningAvailable(language) && (_recognitionExplicitLearningLimit != 0));
    }

    /**
     * Accessors for the private clustering constants, so they return the same values on every
     * call.
     */
    public static double getFountainPenWeakCouplingDistance() {
        return FOUNTAIN_PEN_WEAK_COUPLING_CLUSTERING_DISTANCE;
    }

    public static double getFountainPenStrongCouplingDistance() {
        return FOUNTAIN_PEN_STRONG_COUPLING_CLUSTERING_DISTANCE;
    }
}
