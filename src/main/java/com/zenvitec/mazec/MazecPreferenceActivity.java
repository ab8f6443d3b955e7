/*
 * Settings screen that shows or hides language-dependent entries according to the installed
 * languages and the selected input language. onCreate inflates the preference XML, then detaches
 * the word-spacing, recognition-learning and user character form entries while remembering each
 * one's XML order. updateLangSettings runs from onStart and from the language callbacks; it
 * re-attaches the entries that apply at their saved order and enables or disables the user-word
 * entries. onStop detaches the same entries again and disposes the recognition user dictionary, so
 * every start rebuilds the screen from the same hidden state. While the initial languages are not
 * installed, the activity listens to LangResouceManager until initialLanguagesInstalled or
 * onDestroy removes it.
 */
package com.zenvitec.mazec;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.ui.ClearRecognitionUserDictionaryDialogPreference;
import com.zenvitec.mazec.ui.UpdateLangDialogPreference;
import com.zenvitec.mazec.ui.UserDictionaryAddWordDialogPreference;
import com.zenvitec.mazec.ui.WordspacingCoefSeekBarDialogPreference;

import java.util.List;

/**
 * Implements both listener interfaces so that language installation and language updates refresh
 * the entries through updateLangSettings.
 */
public class MazecPreferenceActivity extends PreferenceActivity implements LangResouceManager.Listener, UpdateLangDialogPreference.Listener {

    private static final String ONLINE_HELP_URI
            = "http://product.example/android_top/support/help/";

    /**
     * Each detached preference is paired with the order it had in the XML, so re-adding it in
     * updateLangSettings restores that position.
     */
    private CheckBoxPreference mLearnRecognitionPreference;
    private int mLearnRecognitionPreferenceOrder;
    private WordspacingCoefSeekBarDialogPreference mWordspacingPreference;
    private int mWordspacingPreferenceOrder;
    private ClearRecognitionUserDictionaryDialogPreference mClearRecognitionUserDictionaryPreference;
    private int mClearRecognitionUserDictionaryPreferenceOrder;
    private PreferenceScreen mAddUserCharFormPreference;
    private int mAddUserCharFormPreferenceOrder;
    private PreferenceScreen mListUserCharFormPreference;
    private int mListUserCharFormPreferenceOrder;

    private UserDictionaryAddWordDialogPreference mUserDictAddWordPreference;
    private PreferenceScreen mUserWordListPreference;

    /**
     * Created on demand by checkRecognitionUserDictionary for the selected language and disposed
     * in onStop.
     */
    private RecognitionUserDictionary mRecogUserDict = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LangResouceManager langManager = LangResouceManager.getInstance(this);

        // The listener is registered only while the initial languages are missing;
        // initialLanguagesInstalled unregisters it.
        boolean langInstalled = langManager.checkInitialLanguages();
        if (!langInstalled) {
            langManager.addListener(this);
        }

        addPreferencesFromResource(RHelper.getResource("xml.mazec_preference"));

        // [Word spacing] : Latin 系のスペース調整係数
        // 最初、画面には表示しない
        PreferenceScreen prefScreen =(PreferenceScreen)findPreference("mazec_preference_main");
        mWordspacingPreference = (WordspacingCoefSeekBarDialogPreference)prefScreen.findPreference(MazecConfig.PREF_KEY_WORDSPACING_COEF);
        if (mWordspacingPreference!=null) {
            mWordspacingPreferenceOrder = mWordspacingPreference.getOrder();
            // The entry is removed right after its order is read; the field keeps the object so
            // the same instance can be added back later.
            prefScreen.removePreference(mWordspacingPreference);
        }

        // [Learning category] : implicit, explicit learning for Recognition
        // 最初、画面には表示しない
        PreferenceCategory category = (PreferenceCategory)findPreference("category_learning");

        mLearnRecognitionPreference = (CheckBoxPreference)category.findPreference(MazecConfig.PREF_KEY_LEARN_RECOGNITION_ENABLED);
        if (mLearnRecognitionPreference!=null) {
            mLearnRecognitionPreferenceOrder = mLearnRecognitionPreference.getOrder();
            category.removePreference(mLearnRecognitionPreference);
        }

        mClearRecognitionUserDictionaryPreference = (ClearRecognitionUserDictionaryDialogPreference)category.findPreference("pref_key_clear_learn_recognition");
        if (mClearRecognitionUserDictionaryPreference!=null) {
            // This activity is registered as a listener on the clear dialog once here, and the
            // entry is then detached like the others.
            mClearRecognitionUserDictionaryPreference.addListener(this);
            mClearRecognitionUserDictionaryPreferenceOrder = mClearRecognitionUserDictionaryPreference.getOrder();
            category.removePreference(mClearRecognitionUserDictionaryPreference);
        }

        // [Dictionary category] : user words and records
        category = (PreferenceCategory)findPreference("category_dictionary");

        mUserDictAddWordPreference =
                (UserDictionaryAddWordDialogPreference)category.findPreference("pref_key_add_user_word");
        // The add-word entry always stays on screen; updateLangSettings only toggles whether it is
        // enabled.
        mUserDictAddWordPreference.addListener(this);

        mUserWordListPreference =
                (PreferenceScreen)category.findPreference("pref_key_user_word_list");

        // 最初、画面表示させない
        mAddUserCharFormPreference = (PreferenceScreen)category.findPreference("pref_key_add_user_char_form");
        if (mAddUserCharFormPreference != null) {
            mAddUserCharFormPreferenceOrder = mAddUserCharFormPreference.getOrder();
            category.removePreference(mAddUserCharFormPreference);
        }

        // 最初、画面表示させない
        mListUserCharFormPreference = (PreferenceScreen)category.findPreference("pref_key_user_char_form_list");
        if (mListUserCharFormPreference!=null) {
            mListUserCharFormPreferenceOrder = mListUserCharFormPreference.getOrder();
            category.removePreference(mListUserCharFormPreference);
        }

        // 更新辞書のチェック
        Preference prefUpdate = category.findPreference("pref_key_update_dictionaries");
        // A click hands off to CheckUpdateActivity; returning true marks the click as handled.
        prefUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CheckUpdateActivity.startActivityForUserOperation(
                        MazecPreferenceActivity.this);
                return true;
            }
        });

        Preference prefHelp = findPreference("pref_key_help");
        prefHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the online help address in whichever app handles ACTION_VIEW for that URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ONLINE_HELP_URI));
                startActivity(intent);
                return true;
            }
        });

        // test 情報削除用
        Preference testCate = findPreference("pref_key_test_cate");
        // The test category is removed from the root screen on every creation, so it is never
        // shown.
        getPreferenceScreen().removePreference(testCate);
    }   // onCreate()ここまで

    @Override
    protected void onStart() {
        super.onStart();
        // Re-attaches the entries that onCreate or the previous onStop detached.
        updateLangSettings();

        // Amazon端末の場合はFullscreen設定を非表示にする
        if(BuildOption.DeviceVendor.AMAZON == BuildOption.DEVICE_VENDOR) {
            // For the vendor selected through BuildOption.DEVICE_VENDOR the full-screen entry is
            // removed; the null check covers starts where it is already gone.
            final PreferenceScreen mainPreferenceScreen =
                    (PreferenceScreen)findPreference("mazec_preference_main");
            Preference prefFullScreen =
                    mainPreferenceScreen.findPreference(
                            MazecConfig.PREF_KEY_FULLSCREEN_ENABLED);
            if(null != prefFullScreen) {
                mainPreferenceScreen.removePreference(prefFullScreen);
            }
        }
    }

    public void updateLangSettings(){
        LangResouceManager langManager = LangResouceManager.getInstance(this);

		/* Wordspacing  */
        PreferenceScreen prefScreen = (PreferenceScreen)findPreference("mazec_preference_main");
        // Word spacing appears only when isLatinAvailable(true, false) returns true.
        if (langManager.isLatinAvailable(true,false)) {  // 基本言語対象
            if (mWordspacingPreference!=null) {
                prefScreen.addPreference(mWordspacingPreference);
                // Calling setOrder after addPreference restores the position read in onCreate.
                mWordspacingPreference.setOrder(mWordspacingPreferenceOrder);
            }
        }

        // An unset value falls back to ja_JP.
        String language = PreferenceManager.getDefaultSharedPreferences(this).getString(MazecConfig.PREF_KEY_INPUT_LANGUAGE, MazecConfig.DEFAULT_LANG);

        // イメージ的には、インストールされた言語が日本語の場合には、trueが戻る
        List<String> availableLanguages = langManager.getAvailableLanguages(true,false);
        // There are two scopes. bAllowRecogLearn considers all available languages and decides
        // visibility, while the bAllowCurrent flags consider only the selected language and decide
        // enabling. For example, with ja_JP installed and en_US selected, the character form
        // entries are shown but disabled.
        boolean bAllowRecogLearn = MazecConfig.isRecognitionLearningAvailable(availableLanguages);		// true:implicitの暗黙・明示学習をサポートする言語が1つ以上ある
        boolean bAllowCurrentLangUserWord = false;
        boolean bAllowCurrentRecogLearn = false;
        // Both current-language flags stay false unless isAvailable(language, true, true) confirms
        // the selected language.
        if ( langManager.isAvailable(language, true, true) ) {	// 現在選択中の言語が辞書ダウンロード対象
            bAllowCurrentLangUserWord = MazecConfig.isUserWordAvailable(language);    // 選択言語が「ユーザ追加単語（熟語ユーザ辞書）登録」対応言語かどうか
            bAllowCurrentRecogLearn = MazecConfig.isRecognitionLearningAvailable(language);    // 選択中の言語での認識学習が有効かどうか（＝MazecConfigの指定言語対象に入っているかどうかの意味）
        }

        //
        // カテゴリ：「学習」の表示制御
        //
        PreferenceCategory learnCategory = (PreferenceCategory)findPreference("category_learning");
        if (mLearnRecognitionPreference!=null) {
            if (bAllowRecogLearn) {	// implicit / explicit learningをサポートする言語がインストールされていたら、表示されるようにする
                learnCategory.addPreference(mLearnRecognitionPreference);
                mLearnRecognitionPreference.setOrder(mLearnRecognitionPreferenceOrder);
            }
        }

        if (mClearRecognitionUserDictionaryPreference!=null) {
            if (bAllowRecogLearn) {	// implicit / explicit learningをサポートする言語がインストールされていたら、表示されるようにする
                learnCategory.addPreference(mClearRecognitionUserDictionaryPreference);
                mClearRecognitionUserDictionaryPreference.setOrder(mClearRecognitionUserDictionaryPreferenceOrder);
            }
        }

        //
        // カテゴリ：「辞書」
        //
        boolean bUserWordAddingEnable = false;
        boolean bUserWordListEnable = false;
        PreferenceCategory dictCategory = (PreferenceCategory)findPreference("category_dictionary");
        if (bAllowCurrentLangUserWord) {
            // A temporary converter is created only to count user words and is destroyed right
            // after; if creation yields null, both word entries stay disabled.
            ConvertEngine converter = ConvertEngine.createConverter(this, language);
            if (converter != null) {
                int countOfUserWord = converter.userWords().length;
                // Adding is allowed while the count is below ConvertEngine.MAX_USER_WORDS, and
                // listing once there is at least one word; e.g. 0 words enables adding but
                // disables the list.
                bUserWordAddingEnable = countOfUserWord < ConvertEngine.MAX_USER_WORDS;	// 登録単語数の上限
                bUserWordListEnable = countOfUserWord > 0;
                converter.destroy();
            }
        }
        if (mUserDictAddWordPreference!=null) {
            mUserDictAddWordPreference.setEnabled(bUserWordAddingEnable);
        }
        // [ユーザー辞書リスト]の有効／無効
        if (mUserWordListPreference!=null) {
            mUserWordListPreference.setEnabled(bUserWordListEnable);
        }
        if (mAddUserCharFormPreference!=null) {
            if (bAllowRecogLearn) {
                dictCategory.addPreference(mAddUserCharFormPreference);
                mAddUserCharFormPreference.setOrder(mAddUserCharFormPreferenceOrder);
                // Shown whenever any available language supports learning, but enabled only when
                // the selected language does.
                mAddUserCharFormPreference.setEnabled(bAllowCurrentRecogLearn);
            }
        }

        if (mListUserCharFormPreference!=null) {
            if (bAllowRecogLearn) {
                dictCategory.addPreference(mListUserCharFormPreference);
                mListUserCharFormPreference.setOrder(mListUserCharFormPreferenceOrder);
                // Starts disabled; if the selected language supports learning, the receiver set up
                // in checkRecognitionUserDictionary decides whether to enable it, and otherwise it
                // stays disabled.
                mListUserCharFormPreference.setEnabled(false);	// 一旦オフる。（認識文字学習辞書ありのチェックをした後でオンに戻す）
                if (bAllowCurrentRecogLearn) {	// 現在選択中の言語が現状のimplicit learnigをサポート対象ならば認識文字学習辞書ありが取得できるようにする。そうじゃない場合は、否。
                    checkRecognitionUserDictionary(language);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Mirrors the removals in onCreate, so the next onStart re-adds the entries to a screen
        // where they are absent.
        PreferenceScreen prefScreen =(PreferenceScreen)findPreference("mazec_preference_main");
        if (mWordspacingPreference!=null) {
            prefScreen.removePreference(mWordspacingPreference);
        }

        PreferenceCategory category = (PreferenceCategory)findPreference("category_learning");
        if (mLearnRecognitionPreference!=null) {
            category.removePreference(mLearnRecognitionPreference);
        }
        if (mClearRecognitionUserDictionaryPreference!=null) {
            category.removePreference(mClearRecognitionUserDictionaryPreference);
        }

        category = (PreferenceCategory)findPreference("category_dictionary");
        if (mAddUserCharFormPreference!=null) {
            category.removePreference(mAddUserCharFormPreference);
        }
        if (mListUserCharFormPreference!=null) {
            category.removePreference(mListUserCharFormPreference);
        }

        // Disposed and cleared so that after the next start checkRecognitionUserDictionary builds
        // a new dictionary with a fresh receiver.
        if (mRecogUserDict != null) {
            mRecogUserDict.dispose();
            mRecogUserDict = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A screen closed before the initial languages are installed stops listening.
        LangResouceManager.getInstance(this).removeListener(this);
        super.onDestroy();
    }

    @Override
    public void initialLanguagesInstalled() {
        LangResouceManager langManager = LangResouceManager.getInstance(this);
        // Unregisters because the wait for the initial languages is over, then refreshes the
        // entries now that languages exist.
        langManager.removeListener(this);
        updateLangSettings();
    }

    /**
     * 認識学習辞書のチェックを行う
     *
     * @param lang	選択中のInputLanguage（ja_JPなど）
     */
    private void checkRecognitionUserDictionary(String lang) {
        // 言語が変わっていたら辞書を作り直す
        if (mRecogUserDict != null && !mRecogUserDict.getLanguage().equals(lang)) {
            // A dictionary for a different language is disposed and replaced; one for the same
            // language is reused, e.g. ja_JP followed by ja_JP keeps the instance.
            mRecogUserDict.dispose();
            mRecogUserDict = null;
        }
        // 辞書
        if (mRecogUserDict == null) {
            // The receiver is attached only when the dictionary is created, so reusing the
            // dictionary adds no second receiver.
            mRecogUserDict = RecognitionUserDictionary.create(lang,
                    MazecPreferenceActivity.this);
            // リスナーの作成
            mRecogUserDict.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
                // Enables the list when either the implicit or the explicit count in the
                // dictionary is above zero, and disables it when both are zero.
                @Override
                public void getLearnCharNumberResult(
                        RecognitionUserDictionary sender,
                        int implicitCountInDictionary, int implicitCountInCreaterMaximum,
                        int explicitCountInDictionary, int explicitCountInCreaterMaximum) {
                    // 認識文字学習辞書があるかどうかの判定 ⇒ 都度ここでセット
                    mListUserCharFormPreference.setEnabled(
                            (implicitCountInDictionary > 0 || explicitCountInDictionary > 0));
                }
            });
        }
        if(mRecogUserDict != null){
            // Requests the counts; the receiver above sets the list's enabled state from the
            // result.
            mRecogUserDict.getLearnCharNumber();
        }
    }

    @Override
    public void languagesUpdated() {
        // A language update re-runs the whole visibility and enabling logic.
        updateLangSettings();
    }
}
