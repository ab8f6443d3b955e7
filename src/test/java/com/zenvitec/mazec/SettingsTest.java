/*
 * Checks MazecPreferenceActivity's entries against installed, purchased and selected languages. It
 * covers the add-user-word dialog and its limit, clearing recognition learning, the word-spacing
 * setting and the help and update entries. Purchase flags, learning dictionary files, user words
 * and the initial install are prepared mostly before the activity is built. Preferences are driven
 * through GuideSettingsHelper's click and pressOk, and dialog widgets are found by walking the
 * dialog's view tree.
 */
package com.zenvitec.mazec;

import static com.zenvitec.mazec.GuideSettingsHelper.click;
import static com.zenvitec.mazec.GuideSettingsHelper.fillUserWords;
import static com.zenvitec.mazec.GuideSettingsHelper.installInitialLanguages;
import static com.zenvitec.mazec.GuideSettingsHelper.pressOk;
import static com.zenvitec.mazec.TestSupport.waitUntil;
import static com.zenvitec.mazec.GuideSettingsHelper.userWords;
import static com.zenvitec.mazec.GuideSettingsHelper.writeLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.util.LocaleUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mApp = RuntimeEnvironment.getApplication();
	}

	private MazecPreferenceActivity start() {
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
	}

	/**
	 * Collects EditTexts depth-first in view order; addWord relies on the first being the reading
	 * and the second the word.
	 */
	private static List<EditText> edits(View v, List<EditText> out) {
		if (v instanceof EditText) {
			out.add((EditText) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				edits(((ViewGroup) v).getChildAt(i), out);
			}
		}
		return out;
	}

	/** Opens the add-word dialog, types reading and word and presses OK. */
	private void addWord(MazecPreferenceActivity a, String reading, String word) {
		DialogPreference p = (DialogPreference) a.findPreference("pref_key_add_user_word");
		click(a, p);
		List<EditText> e = edits(p.getDialog().getWindow().getDecorView(), new ArrayList<EditText>());
		e.get(0).setText(reading);
		e.get(1).setText(word);
		pressOk(p);
	}

	@Test
	public void screenFollowsLanguagesAndRefreshesWhenInstalled() throws Exception {
		// Holds AsyncTask work so the screen can be checked before the initial install has run;
		// installInitialLanguages(held) then lets it run.
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		MazecPreferenceActivity a = start();
		// ja_JP is always purchased: the learning entries show; no Latin language is purchased.
		assertNull(a.findPreference("pref_key_test_cate"));
		assertNull(a.findPreference(MazecConfig.PREF_KEY_WORDSPACING_COEF));
		assertNotNull(a.findPreference(MazecConfig.PREF_KEY_FULLSCREEN_ENABLED));
		assertNotNull(a.findPreference(MazecConfig.PREF_KEY_LEARN_RECOGNITION_ENABLED));
		assertNotNull(a.findPreference("pref_key_clear_learn_recognition"));
		// Before the initial languages are installed, the user-word entries are disabled.
		assertFalse(a.findPreference("pref_key_add_user_word").isEnabled());
		installInitialLanguages(held);
		assertTrue(a.findPreference("pref_key_add_user_word").isEnabled());
		// Adding entries are enabled after the install, while the two list entries stay disabled
		// because they are empty.
		assertFalse(a.findPreference("pref_key_user_word_list").isEnabled());
		assertTrue(a.findPreference("pref_key_add_user_char_form").isEnabled());
		assertFalse(a.findPreference("pref_key_user_char_form_list").isEnabled());
	}

	@Test
	public void rulesOfTheEntries() throws Exception {
		// An Amazon build (the stored purchase flag counts alone there), en_US purchased,
		// learned entries for ja_JP.
		BuildOption.DEVICE_VENDOR = BuildOption.DeviceVendor.AMAZON;
		LbInAppPurchaseUtils.getSharedPreferences(mApp).edit()
				.putBoolean("PurchaseProduct:com.zenvitec.mazec.addon.en", true).commit();
		// One explicit-learning entry for ja_JP is what enables the char-form list below.
		writeLines(MazecConfig.getRecognitionExplicitLearningDictionary(mApp, "ja_JP"), "あ");
		installInitialLanguages();
		ActivityController<MazecPreferenceActivity> c = Robolectric.buildActivity(MazecPreferenceActivity.class).setup();
		MazecPreferenceActivity a = c.get();
		assertNotNull(a.findPreference(MazecConfig.PREF_KEY_WORDSPACING_COEF));
		// Unlike in the first test, the fullscreen entry is absent under this vendor setting.
		assertNull(a.findPreference(MazecConfig.PREF_KEY_FULLSCREEN_ENABLED));
		assertTrue(a.findPreference("pref_key_user_char_form_list").isEnabled());

		// The next start follows the languages again: no Latin language left, no word spacing.
		c.pause().stop();
		LbInAppPurchaseUtils.getSharedPreferences(mApp).edit()
				.putBoolean("PurchaseProduct:com.zenvitec.mazec.addon.en", false).commit();
		LangResouceManager.getInstance(mApp).setNeedReload();
		c.start().resume();
		assertNull(a.findPreference(MazecConfig.PREF_KEY_WORDSPACING_COEF));
		// The learning data is unchanged, so the char-form list stays enabled.
		assertTrue(a.findPreference("pref_key_user_char_form_list").isEnabled());
	}

	@Test
	public void selectedLanguageWithoutUserWordsLeavesEntriesDisabled() throws Exception {
		// ja_JP has user words and learning data, but fr_FR is selected and not installed, and the
		// entries follow the selected language.
		fillUserWords(mApp, "ja_JP", 3);
		writeLines(MazecConfig.getRecognitionImplicitLearningDictionary(mApp, "ja_JP"), "あ", "い");
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("input_language", "fr_FR").commit();
		installInitialLanguages();
		MazecPreferenceActivity a = start();
		assertFalse(a.findPreference("pref_key_add_user_word").isEnabled());
		assertFalse(a.findPreference("pref_key_user_word_list").isEnabled());
		assertFalse(a.findPreference("pref_key_add_user_char_form").isEnabled());
		assertFalse(a.findPreference("pref_key_user_char_form_list").isEnabled());
	}

	@Test
	public void addUserWord() throws Exception {
		installInitialLanguages();
		MazecPreferenceActivity a = start();
		addWord(a, "あい", "愛");
		MmjiWord[] words = userWords(mApp, "ja_JP");
		assertEquals(1, words.length);
		assertEquals("あい", words[0].reading);
		assertEquals("愛", words[0].candidate);
		// The list entry enables as soon as one word exists.
		assertTrue(a.findPreference("pref_key_user_word_list").isEnabled());
	}

	@Test
	public void emptyFieldAndTheWordLimit() throws Exception {
		installInitialLanguages();
		// 1998 words means two more reach the limit of 2000.
		fillUserWords(mApp, "ja_JP", 1998);
		MazecPreferenceActivity a = start();
		// An empty reading or an empty word adds nothing, so the count stays 1998.
		addWord(a, "", "愛");
		addWord(a, "あい", "");
		assertEquals(1998, userWords(mApp, "ja_JP").length);
		addWord(a, "あい", "愛");
		// At 1999 words adding is still possible; at 2000 the entry is disabled.
		assertTrue(a.findPreference("pref_key_add_user_word").isEnabled());
		addWord(a, "こい", "恋");
		assertEquals(2000, userWords(mApp, "ja_JP").length);
		assertFalse(a.findPreference("pref_key_add_user_word").isEnabled());
	}

	@Test
	public void clearRecognitionLearning() throws Exception {
		// Two implicit entries and one explicit entry; confirming the clear deletes both files and
		// disables the list.
		writeLines(MazecConfig.getRecognitionImplicitLearningDictionary(mApp, "ja_JP"), "あ", "い");
		writeLines(MazecConfig.getRecognitionExplicitLearningDictionary(mApp, "ja_JP"), "う");
		installInitialLanguages();
		MazecPreferenceActivity a = start();
		assertTrue(a.findPreference("pref_key_user_char_form_list").isEnabled());
		DialogPreference clear = (DialogPreference) a.findPreference("pref_key_clear_learn_recognition");
		click(a, clear);
		pressOk(clear);
		assertFalse(MazecConfig.getRecognitionImplicitLearningDictionary(mApp, "ja_JP").exists());
		assertFalse(MazecConfig.getRecognitionExplicitLearningDictionary(mApp, "ja_JP").exists());
		assertFalse(a.findPreference("pref_key_user_char_form_list").isEnabled());
	}

	@Test
	public void wordSpacingIsStoredAndRead() throws Exception {
		// The purchase flag is written to the default preferences here so the word-spacing entry
		// shows; before the dialog the stored coefficient is 1.0.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putBoolean("PurchaseProduct:com.zenvitec.mazec.addon.en", true).commit();
		assertEquals(1.0f, new MazecPreferences(mApp).wordspacingCoef, 0f);
		MazecPreferenceActivity a = start();
		DialogPreference p = (DialogPreference) a.findPreference(MazecConfig.PREF_KEY_WORDSPACING_COEF);
		click(a, p);
		SeekBar bar = find(p.getDialog().getWindow().getDecorView());
		// The test expects progress 30 to be stored as 1.5.
		bar.setProgress(30);
		pressOk(p);
		MazecPreferences mp = new MazecPreferences(mApp);
		assertEquals(1.5f, mp.wordspacingCoef, 0.001f);
		assertEquals(1.5f, LocaleUtil.wordSpaceCoefficientForLanguage("en_US", mp), 0.001f);
		// For ko_KR the expected 2/3 is the reciprocal of 1.5, while ja_JP always gets 0.
		assertEquals(2.0f / 3.0f, LocaleUtil.wordSpaceCoefficientForLanguage("ko_KR", mp), 0.001f);
		assertEquals(0f, LocaleUtil.wordSpaceCoefficientForLanguage("ja_JP", mp), 0f);
	}

	/**
	 * Depth-first search that returns the first SeekBar found, or null when there is none.
	 */
	private static SeekBar find(View v) {
		if (v instanceof SeekBar) {
			return (SeekBar) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				SeekBar s = find(((ViewGroup) v).getChildAt(i));
				if (s != null) {
					return s;
				}
			}
		}
		return null;
	}

	@Test
	public void helpAndUpdateDictionaries() throws Exception {
		MazecPreferenceActivity a = start();
		click(a, a.findPreference("pref_key_help"));
		// getNextStartedActivity takes each started intent in turn, so the help intent is read
		// before the update one.
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://product.example/android_top/support/help/", help.getDataString());
		click(a, a.findPreference("pref_key_update_dictionaries"));
		Intent update = shadowOf(a).getNextStartedActivity();
		assertEquals(CheckUpdateActivity.class.getName(), update.getComponent().getClassName());
	}
}
