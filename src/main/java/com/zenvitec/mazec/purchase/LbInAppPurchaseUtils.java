/*
 * Decides whether products count as purchased by reading boolean flags kept in shared preferences,
 * and records and prunes those flags. It also builds store-server URLs with a query string
 * describing the device, shows OK or yes/no dialogs through UiAlertDialog, and converts between
 * org.json values and plain maps and lists. A purchase check goes from isPurchaseProduct to
 * isPurchaseProductActually, which reads the local flag and then asks PurchaseManager unless on
 * the Amazon build, and then to isPurchaseProductBySync. Every preference access here goes through
 * getSharedPreferences, so reads and writes always hit the same store for a build.
 */
package com.zenvitec.mazec.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.zenvitec.mazec.BuildOption;
import com.zenvitec.mazec.LangResouceManager;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;
import com.zenvitec.mazec.purchase.util.CmLog;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtLocaleUtils;
import com.zenvitec.mazec.purchase.util.UiAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-App Purchase の Android対応部分のユーティリティ
 */
public class LbInAppPurchaseUtils {
    /** true･･･kindle  */
    static public boolean isKindle() {
        // The vendor is a BuildOption constant, so the result is the same for the whole run; it
        // also picks the preference store and how isPurchaseProductActually confirms a flag.
        return BuildOption.DEVICE_VENDOR.equals(BuildOption.DeviceVendor.AMAZON);
    }
    
    /** ネットワーク接続の如何をチェックする */
    static public boolean isNetworkAvailable(Context ctx) {
        boolean res = false;
        if (ctx != null) {
            ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // getActiveNetworkInfo gives null when there is no active network, so that case and a
            // null ctx both report false; otherwise the result is whether the active network is
            // connected.
            if (info != null) {
                res = info.isConnected();
            }
        }
        return res;
    }


    /** Mazec類を購入済みか否か
     * FUNCTION_MAZEC2_PRODUCT_IDS のいずれかを購入済みなら、true */
    static public boolean isPurchasedAnyMazec(Context context) {
        boolean res = false;

        // Stops at the first id that isPurchaseProduct accepts, so later ids are not checked; an
        // empty id array yields false.
        for (int i = 0 ; i < LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS.length; i++) {
            if (isPurchaseProduct(context, LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS[i])) {
                res = true;
                break;
            }
        }
        return res;
    }

    /** 商品を購入済みか否か
     * true: 購入済み
     * false: 未購入
     */
    static public boolean isPurchaseProduct(Context context, String productId) {
        boolean bPurchase = false;


        // A null id is never treated as purchased. The sync flag is read only when the local check
        // fails, so either source alone is enough for true.
        if (productId != null) {
            // 保存情報から、購入したことが分かるなら、TRUE

            if (isPurchaseProductActually(context, productId)) {
                // 端末内に保存されている情報が優先される。
                bPurchase = true;
            } else if (isPurchaseProductBySync(context, productId)) {
                bPurchase = true;
            }
        }

        return bPurchase;
    }
    static public boolean isPurchaseProductActually(Context context, String productId) {
        boolean bPurchase = false;


        if (productId != null) {
            SharedPreferences preference = getSharedPreferences(context);
            // The key is "PurchaseProduct:" followed by the id, the same form purchasedProduct
            // writes and removeCanceledProducts prunes; a missing key reads as false.
            if (null != preference && false != preference.getBoolean("PurchaseProduct:" + productId, false)) {

                // On the Amazon build the stored flag alone decides; on other builds
                // PurchaseManager must also report the product active, so a stored flag by itself
                // is not enough.
                if (LbInAppPurchaseUtils.isKindle()) {
                    bPurchase = true;
                }
                else {
                    bPurchase = PurchaseManager.getInstance().isActiveProduct(context, productId);
                }
            }
        }
        return bPurchase;
    }
    static public boolean isPurchaseProductBySync(Context context, String productId) {
        boolean bPurchase = false;


        if (productId != null) {
            SharedPreferences preference = getSharedPreferences(context);


            // Reads a separate "SyncPurchaseProduct:" flag that no method here writes;
            // removeCanceledProducts does not touch it, because such keys do not start with
            // "PurchaseProduct:".
            bPurchase = preference.getBoolean("SyncPurchaseProduct:" + productId, false);

        }

        return bPurchase;
    }

    /** MazecかMazec多言語追加版かを判定 */
    static public boolean isMazecProduct(String productId) {
        boolean res = false;

        // Exact, case-sensitive match against FUNCTION_MAZEC2_PRODUCT_IDS; a null id gives false.
        if (null != productId) {
            for (String id : LbInAppPurchaseConstants.FUNCTION_MAZEC2_PRODUCT_IDS) {
                if (id.equals(productId)) {
                    res = true;
                    break;
                }
            }
        }

        return res;
    }
    
    /** 無償商品か否か */
    static public boolean isFreeProduct(String productId) {
        boolean res = false;
        
        return res;
    }

    /** 商品を購入済みである、と記録 */
    static public void purchasedProduct(Context context, String productId) {
        // Null ids are ignored. The key prefix must stay in step with isPurchaseProductActually
        // and removeCanceledProducts, or saved purchases would not be found or pruned.
        if (productId != null) {
            SharedPreferences preference = getSharedPreferences(context);
            if (preference != null) {
                SharedPreferences.Editor edit = preference.edit();
                edit.putBoolean("PurchaseProduct:" + productId, true);
                // commit finishes the write before returning, so the flag is stored once this
                // method ends.
                edit.commit();
            }
        }
    }


    /** OSが接続しているロケール stringで */
    static public String systemPreferredLanguageString(){
        
        // Language code only, e.g. "ja" for a ja_JP default; the country part is dropped.
        return Locale.getDefault().getLanguage();
    }

    /** リソースの現在のロケール stringで */
    static public String systemCurrentLocaleString(Context ctx){
        
        // Uses the locale in the context's resource configuration, which can differ from the JVM
        // default read by the previous method; a null ctx gives null.
        if(ctx!=null) {
            Resources resource = ctx.getResources();
            Locale loc = resource.getConfiguration().locale;
            return loc.getLanguage();
        }
        return null;
    }
    /** OSが接続しているタイムゾーン */
    static public String systemTimeZone(){
        return TimeZone.getDefault().getID();
    }

    static public String baseURL()
    {
        // The host can be replaced through the system property mazec.store.server; the built-in
        // default ends in a slash, so suffixes added by baseURL(String) need no leading slash.
        return System.getProperty("mazec.store.server", "https://cabinet.vendor.example/");
    }

    static public String baseURL(String suffix)
    {
        // Plain concatenation with no separator handling; appendPath is the variant that inserts a
        // slash.
        return baseURL() + suffix;
    }

    static public String storeURL(String suffix)
    {
        // The suffix is appended right after "store", so callers pass it with a leading slash, as
        // loginURL does with "/Login".
        return baseURL("store") + suffix;
    }

    // ログイン サーブレットのURL
    static public String loginURL(Activity act)
    {
        // postParameter's output already begins with '&', so it follows the id and pass fields
        // directly.
        return storeURL("/Login") + "?id=guest&pass=" + encodeURIComponent("") + postParameter(act);
    }

    // 購入(Verifyer)サーブレットのURL
    static public String purchaseURL(String suffix)
    {
        // Built from the host root rather than the store path, so verifier paths do not sit under
        // "store".
        return baseURL("/mmjeditor2") + suffix;
    }

    static public String postParameter(Activity activity)
    {
        // Post パラメータ
        //    Product     サービスプロダクト名  ->  Android-Mazec-J-P
        //    Version     アプリのバージョン情報
        //    ClientLocale ユーザがLocal設定した値
        //    OSLocale1 Locale.getDefault().getLanguage
        //    OSLocale2 リソースの現在のロケールの言語
        //    TimeZone
        //    OS        Android
        //    OSVertion SDK_INT
        //    Device    Build.BRAND + " " + Build.PRODUCT
        //    Network   wifi
        //    Resolution  画面解像度
            Display display = activity.getWindowManager().getDefaultDisplay();
            // Size comes from the default display's DisplayMetrics; a 1080 by 1920 pixel screen
            // gives "1080*1920".
            Point out = new Point();
        String resolution = "";
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);
                out.x = outMetrics.widthPixels;
                out.y = outMetrics.heightPixels;

            resolution = String.format("%d*%d", out.x, out.y);

            // Every value is URI-encoded and each pair starts with '&', so the whole string can be
            // appended to a URL that already has a query part.
            return String.format("&product=%s&version=%s&clientLocale=%s&osLocale1=%s&osLocale2=%s&timezone=%s&os=%s&osVersion=%s&device=%s&network=%s&resolution=%s",
                encodeURIComponent("Android-Mazec-J-P"),
                encodeURIComponent(getProductVersion(activity)),
                encodeURIComponent(NtLocaleUtils.localeStringFromLocale(NtLocaleUtils.getCurrentLocale())),
                encodeURIComponent(systemPreferredLanguageString()),
                encodeURIComponent(systemCurrentLocaleString(activity)),
                encodeURIComponent(systemTimeZone()),
                encodeURIComponent("Android"),
                encodeURIComponent(Integer.toString(android.os.Build.VERSION.SDK_INT)),
                encodeURIComponent(String.format("%s %s", Build.BRAND, Build.PRODUCT)),
                encodeURIComponent("wifi"),
                encodeURIComponent(resolution));


    }

    static public String encodeURIComponent(String url)
    {
        // Uri.encode escapes everything but letters, digits and the characters _-!.~'()*, so a
        // space becomes %20 and a slash %2F.
        return Uri.encode(url);
    }
    static public String appendPath(String url, String subpath)
    {
        // Adds a slash only when url lacks a trailing one: ("a/", "b") and ("a", "b") both give
        // "a/b". A leading slash on subpath is kept.
        return url + (url.endsWith("/") ? "" : "/") + subpath;
    }

    static public void showOfflineMsg(final FragmentActivity activity, final int titleId, final DialogInterface.OnClickListener callback) {
        // titleId is a string resource id from the caller; the message is always the offline text.
        final String title = activity.getResources().getString(titleId);
        final String msg = activity.getResources().getString(RHelper.getResource("string.purchase_dialog_msg_offline"));
        confirmDialog(activity, msg, title, callback);
    }

    static public void showPurchasedMessage(final FragmentActivity activity, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        try {
            // The dialog is built inside a Runnable handed to CmTaskManager for the UI thread; the
            // catch covers exceptions from that call, which are logged rather than thrown. It uses
            // the confirmDialog variant that also takes a cancel listener.
            CmTaskManager.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    final String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));
                    final String msg = activity.getResources().getString(RHelper.getResource("string.purchase_msg_purchased_product"));
                    confirmDialog(activity, msg, title, listener, cancelListener);
                }
            });
        }
        catch (Exception e) {
            CmLog.error(e);
        }
    }
    static public void showAlreadyPurchasedMessage(final FragmentActivity activity)
    {
        final String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));
        final String msg = activity.getResources().getString(RHelper.getResource("string.purchase_msg_already_purchased"));
        // No callback: OK only closes the dialog.
        confirmDialog(activity, msg, title, null);
    }

    /**
     * Title and message come from named string resources; the OK callback runs at most once
     * through confirmDialog's wrapper.
     */
    static public void showRestoredMessage(final FragmentActivity activity, final DialogInterface.OnClickListener callback)
    {
        final String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));
        final String msg = activity.getResources().getString(RHelper.getResource("string.purchase_msg_restored"));
        confirmDialog(activity, msg, title, callback);
    }

    static public void showNoRestoreProductsMessage(final FragmentActivity activity, final DialogInterface.OnClickListener callback)
    {
        final String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));
        final String msg = activity.getResources().getString(RHelper.getResource("string.purchase_msg_no_restored"));
        confirmDialog(activity, msg, title, callback);
    }

    static public void showSuspendedPurchaseRestoredMessage(final FragmentActivity activity, final DialogInterface.OnClickListener callback)
    {
        final String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));
        final String msg = activity.getResources().getString(RHelper.getResource("string.purchase_msg_restored_suspended_purchase"));
        confirmDialog(activity, msg, title, callback);
    }

    // サーバサイドで確認されるアカウントおよび製品のダイアログ　アカウントの不一致
    static public void showInvalidAccountMessage(final FragmentActivity activity)
    {
        final String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));
        final String msg = activity.getResources().getString(RHelper.getResource("string.purchase_msg_invalid_device_account"));
        confirmDialog(activity, msg, title, null);
    }

    static public void showInvalidAccountMessageForRestore(final FragmentActivity activity)
    {
        // Uses the restore title instead of the purchase title used by the other account message.
        final String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_restore"));
        final String msg = activity.getResources().getString(RHelper.getResource("string.purchase_msg_invalid_device_account_for_restore"));
        confirmDialog(activity, msg, title, null);
    }

    static public void showPurchaseFailedMessage(final FragmentActivity activity)
    {
        final String title = activity.getResources().getString(RHelper.getResource("string.purchase_title_purchase"));
        final String msg = activity.getResources().getString(RHelper.getResource("string.purchase_msg_invalid_product"));
        confirmDialog(activity, msg, title, null);
    }

    /**
     * Wraps a click listener so only the first click reaches it; later clicks, such as a quick
     * second tap, are dropped. The flag is never reset, so each dialog needs its own instance.
     */
    static public class NoReentrantOnClickListener implements DialogInterface.OnClickListener {
        boolean mDealt = false;
        DialogInterface.OnClickListener mRealListener;

        public NoReentrantOnClickListener(DialogInterface.OnClickListener listener) {
            mRealListener = listener;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (!mDealt) {
                // Set before delegating, so a click raised from inside the real listener is
                // ignored too.
                mDealt = true;
                if (mRealListener != null) {
                    mRealListener.onClick(dialog, which);
                }
            }
        }
    }

    static public String decodeKey(String enc, int stride)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < enc.length(); ++i) {
            char ch = enc.charAt(i);
            // 全角の円記号はバックスラッシュとして扱う
            if (ch == '\uffe5') {
                ch = '\\';
            }
            // Each char is moved down by stride code units, e.g. with stride 1, 'B' becomes 'A';
            // the char cast wraps any negative result modulo 65536.
            char low = (char)(ch - stride);
            buf.append(low);
        }
        return buf.toString();
    }

    public static JSONObject createJsonFromMap(Map<?, ?> map) throws JSONException
    {
        JSONObject json = new JSONObject();
        // Keys must be Strings: any other key type throws ClassCastException and a null key throws
        // NullPointerException. Values are converted recursively.
        for (Map.Entry<?, ?> e: map.entrySet()) {
            String key = (String)e.getKey();
            if (key == null) {
                throw new NullPointerException();
            }
            json.put(key, createJsonValue(e.getValue()));
        }
        return json;
    }

    private static Object createJsonValue(Object value) throws JSONException
    {
        Object result;
        // Strings, numbers and booleans pass through unchanged; lists and maps become JSONArray
        // and JSONObject recursively, and null becomes JSONObject.NULL so put keeps the key
        // instead of removing it.
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            result = value;
        }
        else if (value instanceof List<?>) {
            JSONArray array = new JSONArray();
            result = array;
            for (Object item: (List<?>)value) {
                array.put(createJsonValue(item));
            }
        }
        else if (value instanceof Map<?, ?>) {
            result = createJsonFromMap((Map<?, ?>)value);
        }
        else if (value == null) {
            result = JSONObject.NULL;
        }
        else {
            assert(false);
            result = JSONObject.NULL;
        }

        return result;
    }

    public static Map<String, Object> createMapFromJson(JSONObject json) throws JSONException
    {
        Map<String, Object> dic = new HashMap<String, Object>();
        createMapFromJson(json, dic);
        return dic;
    }

    public static void createMapFromJson(JSONObject json, Map<String, Object> dic) throws JSONException
    {
        // keys() is cast to a String iterator because JSON object names are strings.
        for (@SuppressWarnings("unchecked") Iterator<String> itr = (Iterator<String>)json.keys(); itr.hasNext(); ) {
            String key = itr.next();
            Object o = null;
            // An absent value and a JSON null both become a Java null, so the key stays in the map
            // with a null value.
            if (! json.isNull(key)) {
                o = json.opt(key);
            }
            dic.put(key, jsonValueToObject(o));
        }
    }
    static Object jsonValueToObject(Object value) throws JSONException
    {
        Object result;
        if (value == null) {
            result = null;
        }
        else if (value instanceof JSONObject) {
            // Nested objects become HashMaps and arrays become ArrayLists, recursively; other
            // values such as String, Integer or Boolean pass through. A JSON null inside an array
            // comes from get as JSONObject.NULL and is kept as that object, unlike object members,
            // which become Java null.
            result = createMapFromJson((JSONObject)value);
        }
        else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray)value;
            ArrayList<Object> list = new ArrayList<Object>(array.length());
            result = list;
            for (int i = 0; i < array.length(); ++i) {
                list.add(jsonValueToObject(array.get(i)));
            }
        }
        else {
            result = value;
        }

        return result;

    }

    static public void confirmDialog(FragmentActivity activity, String msg, String title, DialogInterface.OnClickListener listener)
    {
        // A null listener leaves the OK button just dismissing the dialog; a non-null one is
        // wrapped so the dialog delivers at most one click.
        DialogInterface.OnClickListener local = null;
        if (listener != null) {
            local = new NoReentrantOnClickListener(listener);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Resources res = activity.getResources();
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setPositiveButton(res.getString(RHelper.getResource("string.dialog_button_ok")), local);
        builder.setCancelable(true);

        UiAlertDialog dialog = new UiAlertDialog(builder);
        // Shown through the activity's support FragmentManager under the tag "confirmDialog"; the
        // five-argument variant uses "confirmDialog2".
        dialog.show(activity.getSupportFragmentManager(), "confirmDialog");
    }

    static public void confirmDialog(FragmentActivity activity, String msg, String title, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener)
    {
        DialogInterface.OnClickListener local = null;
        if (listener != null) {
            local = new NoReentrantOnClickListener(listener);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        Resources res = activity.getResources();
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setPositiveButton(res.getString(RHelper.getResource("string.dialog_button_ok")), local);
        builder.setCancelable(true);
        // Cancelling, e.g. by the back key, goes to onCancelListener, not to the OK listener; a
        // null listener is passed straight through here.
        builder.setOnCancelListener(onCancelListener);

        UiAlertDialog dialog = new UiAlertDialog(builder);
        dialog.show(activity.getSupportFragmentManager(), "confirmDialog2");
    }

    static public void selectDialog(FragmentActivity activity, String msg, String title, String yes, String no, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener, boolean cancelable)
    {
        DialogInterface.OnClickListener local = null;
        if (listener != null) {
            local = new NoReentrantOnClickListener(listener);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(msg);
        builder.setTitle(title);
        builder.setPositiveButton(yes, local);
        // Both buttons share one wrapped listener, so the callback tells them apart by which
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE), and only the first click on either is delivered.
        builder.setNegativeButton(no, local);
        builder.setCancelable(cancelable);
        if (cancelListener != null) {
            builder.setOnCancelListener(cancelListener);
        }

        UiAlertDialog dialog = new UiAlertDialog(builder);
        dialog.show(activity.getSupportFragmentManager(), "selectDialog");
    }

    /**
     * Name of the private preferences file, used only on the Amazon build.
     */
    private final static String NA_STORAGE_NAME = "UserDefaults";

    static public SharedPreferences getSharedPreferences(Context context)
    {
        // The application context is used instead of the caller's. The store chosen must match
        // between writes and reads, or saved purchase flags would not be found.
        Context app = context.getApplicationContext();
        if (isKindle()) {
            return app.getSharedPreferences(LbInAppPurchaseUtils.NA_STORAGE_NAME, Context.MODE_PRIVATE);
        }
        else {
            return PreferenceManager.getDefaultSharedPreferences(app);
        }
    }

    static public String getProductVersion(Activity activity)
    {
        // Returns versionName, or null when there is no application context or the package lookup
        // fails.
        Context ctx = activity.getApplicationContext();
        if (ctx == null) {
            return null;
        }
        String res = null;

        try {
            String packageName = ctx.getPackageName();
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            res = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return res;
    }

    // Mazecで使用しているロケール文字列から言語ラベルを取得
    static public String getLangLabelFromMazecLocale(String mazecLocale){
        String lang = "";
        // Maps each supported locale string to a label, e.g. "pt_BR" gives "PT" and "zh_TW" gives
        // "TW"; any other value gives an empty string, and a null argument throws
        // NullPointerException.
        if(mazecLocale.equals("ja_JP")){
            lang = "JP";
        }else if(mazecLocale.equals("en_US")){
            lang = "EN";
        }else if(mazecLocale.equals("es_ES")){
            lang = "ES";
        }else if(mazecLocale.equals("fr_FR")){
            lang = "FR";
        }else if(mazecLocale.equals("de_DE")){
            lang = "DE";
        }else if(mazecLocale.equals("it_IT")){
            lang = "IT";
        }else if(mazecLocale.equals("nl_NL")){
            lang = "NL";
        }else if(mazecLocale.equals("pt_BR")){
            lang = "PT";
        }else if(mazecLocale.equals("pl_PL")){
            lang = "PL";
        }else if(mazecLocale.equals("ru_RU")){
            lang = "RU";
        }else if(mazecLocale.equals("zh_CN")){
            lang = "CN";
        }else if(mazecLocale.equals("zh_TW")){
            lang = "TW";
        }else if(mazecLocale.equals("ko_KR")){
            lang = "KR";
        }
        return lang;
    }


    private static boolean containsProduct(List<LbPurchaseInfo> purchases, String productId)
    {
        // Linear search by exact SKU match; an empty list gives false.
        for (LbPurchaseInfo pur : purchases) {
            if (pur.getSku().equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /** 保存済みの購入記録のうち、purchases に含まれず無償商品でもないものを削除する */
    static public void removeCanceledProducts(Context context, List<LbPurchaseInfo> purchases)
    {
        int canceledCnt = 0;
        String keyPrefix = "PurchaseProduct:";
        SharedPreferences sp = getSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        // Iterates the map returned by getAll while queuing removals on one editor, so nothing
        // changes during the loop and all removals land in a single commit.
        Map<String, Object> map = (Map<String, Object>)sp.getAll();
        for (Map.Entry<String, Object> me : map.entrySet()) {
            String key = me.getKey();
            if (! key.startsWith(keyPrefix)) {
                continue;
            }
            String productId = key.substring(keyPrefix.length());
            // E.g. a stored "PurchaseProduct:x" with no purchase whose SKU is x is removed, unless
            // isFreeProduct accepts x.
            if (! containsProduct(purchases, productId) && ! LbInAppPurchaseUtils.isFreeProduct(productId)) {
                CmLog.info("canceled %s", productId);
                spe.remove(key);

                canceledCnt++;
            }
        }
        spe.commit();

        // LangResouceManager is told to reload only when at least one record was removed; if
        // nothing was removed it is left as it is.
        if (canceledCnt > 0) {
            // 購入記録が削除された場合は言語リソースを再読み込みさせる
            CmLog.debug("[LbInAppPurchaseManager]removeCanceledProducts LangResouceManager#setNeedReload.");
            LangResouceManager langResouceManager = LangResouceManager.getInstance(context);
            langResouceManager.setNeedReload();
        }
    }

    static public boolean samePurchaseInfo(LbInventory lb_inv, LbInventory am_inv)
    {
        // Two null inventories, or two null purchase lists, count as equal; a null on only one
        // side counts as different.
        if (lb_inv == null && am_inv == null) {
            return true;
        }
        if (lb_inv == null || am_inv == null) {
            return false;
        }
        if (lb_inv.getAllPurchases() == null && am_inv.getAllPurchases() == null) {
            return true;
        }
        if (lb_inv.getAllPurchases() == null || am_inv.getAllPurchases() == null) {
            return false;
        }

        // Only SKUs are compared. Equal sizes plus each lb SKU being found in am decide the
        // result, so with repeated SKUs, e.g. [a, a] against [a, b], the count still reaches 2 and
        // the result is true.
        if (lb_inv.getAllPurchases().size() != am_inv.getAllPurchases().size()) {
            return false;
        }
        int good = 0;
        for (LbPurchaseInfo pur : lb_inv.getAllPurchases()) {
            if (containsProduct(am_inv.getAllPurchases(), pur.getSku())) {
                good++;
            }
        }
        if (good != lb_inv.getAllPurchases().size()) {
            return false;
        }

        return true;
    }
}
