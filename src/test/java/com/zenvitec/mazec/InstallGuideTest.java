/*
 * Robolectric tests for the install guide activity. They cover its link buttons, which import
 * buttons it shows for other installed builds and when those are enabled, and importing
 * preferences, user words and learned characters from another app's data folder. Other apps are
 * registered with installApp and given data in their folders. The tests then click buttons and
 * check the started intents, the toasts shown, and this app's dictionaries and preferences. setUp
 * resets shared test state before each test.
 */
package com.zenvitec.mazec;

import static com.zenvitec.mazec.GuideSettingsHelper.fillUserWords;
import static com.zenvitec.mazec.GuideSettingsHelper.installApp;
import static com.zenvitec.mazec.GuideSettingsHelper.installInitialLanguages;
import static com.zenvitec.mazec.TestSupport.waitUntil;
import static com.zenvitec.mazec.GuideSettingsHelper.userWords;
import static com.zenvitec.mazec.GuideSettingsHelper.writeLines;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.zenvitec.mazec.converter.ConvertEngine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstallGuideTest {

	/**
	 * Package names of the other apps whose data the guide can import.
	 */
	private static final String BETA = "com.zenvitec.mazecbeta";
	private static final String TRIAL = "com.zenvitec.mazectrial";
	private static final String SEVENNOTES = "com.sevenknowledge.sevennotesproduct";

	private Application mApp;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		mApp = RuntimeEnvironment.getApplication();
	}

	private InstallGuideActivity start() {
		return Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
	}

	private static View view(InstallGuideActivity a, String id) {
		return a.findViewById(RHelper.getResource("id." + id));
	}

	/**
	 * Returns the intent the click started, or null when none was started. Each call takes the
	 * next intent in order.
	 */
	private Intent clickAndGetStarted(InstallGuideActivity a, String id) {
		view(a, id).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	private boolean toastShown(String name) {
		return ShadowToast.showedToast(mApp.getString(RHelper.getResource("string." + name)));
	}

	/** Clicks an import button and waits for the end of the import (status 1000). */
	private void runImport(final InstallGuideActivity a, String buttonId) throws Exception {
		// The asserts around the wait check that the button is disabled while the import runs and
		// enabled again when it ends. mDataImporter becoming null marks the end.
		view(a, buttonId).performClick();
		assertFalse(view(a, buttonId).isEnabled());
		waitUntil(() -> a.mDataImporter == null);
		assertTrue(view(a, buttonId).isEnabled());
		assertTrue(toastShown("import_finished"));
	}

	@Test
	public void guideButtons() throws Exception {
		InstallGuideActivity a = start();
		// Each link button starts one intent: the input method settings, this app's settings
		// activity, and web views of the support and social pages.
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, clickAndGetStarted(a, "to_lang_setting_button").getAction());
		assertEquals(MazecPreferenceActivity.class.getName(),
				clickAndGetStarted(a, "to_mazec_setting_button").getComponent().getClassName());
		Intent web = clickAndGetStarted(a, "website_button");
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://support.example/", web.getDataString());
		assertEquals("http://www.twitter.com/example_account/", clickAndGetStarted(a, "twitter_button").getDataString());
		// With no other app installed, the support lines and every import control stay hidden.
		for (String id : new String[] { "global_support_line", "global_support_message", "global_support_button",
				"button_import_from_beta", "button_import_from_trial", "button_import_from_7notes", "import_line" }) {
			assertEquals(id, View.GONE, view(a, id).getVisibility());
		}
	}

	@Test
	public void importButtonsFollowInstalledAppsAndLanguages() throws Exception {
		installApp(TRIAL);
		installApp(SEVENNOTES);
		// Holding the async executor keeps the initial language install from running, so the
		// screen can be checked before the install ends.
		PausedExecutorService held = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(held);
		InstallGuideActivity a = start();
		assertEquals(View.GONE, view(a, "button_import_from_beta").getVisibility());
		assertEquals(View.VISIBLE, view(a, "button_import_from_trial").getVisibility());
		assertEquals(View.VISIBLE, view(a, "import_line").getVisibility());
		// Disabled until the initial languages are installed.
		assertFalse(view(a, "button_import_from_7notes").isEnabled());
		installInitialLanguages(held);
		assertTrue(view(a, "button_import_from_7notes").isEnabled());
		assertTrue(view(a, "button_import_from_trial").isEnabled());

		// A trial build offers the 7notes import only.
		BuildOption.PRODUCT_TYPE = BuildOption.ProductType.TRIAL;
		InstallGuideActivity b = start();
		assertEquals(View.GONE, view(b, "button_import_from_trial").getVisibility());
		assertEquals(View.VISIBLE, view(b, "button_import_from_7notes").getVisibility());
		assertTrue(view(b, "button_import_from_7notes").isEnabled());
	}

	@Test
	public void importFromInstalledApp() throws Exception {
		Context beta = installApp(BETA);
		// The other app's preferences get two settings to import and a purchase record that must
		// not be imported.
		PreferenceManager.getDefaultSharedPreferences(beta).edit()
				.putFloat(MazecConfig.PREF_KEY_WORDSPACING_COEF, 1.25f)
				.putBoolean(MazecConfig.PREF_KEY_FULLSCREEN_ENABLED, true)
				.putBoolean("PurchaseProduct:com.zenvitec.mazec.addon.en", true).commit();
		ConvertEngine src = ConvertEngine.createConverter(beta, "ja_JP");
		src.addWord("あい", "愛");
		src.addWord("こい", "恋");
		src.destroy();
		// Two characters go into the other app's implicit learning file. The import should bring
		// them over as an implicit count of 2.
		writeLines(MazecConfig.getRecognitionImplicitLearningDictionary(beta, "ja_JP"), "あ", "い");
		installInitialLanguages();
		InstallGuideActivity a = start();

		// This first click starts the import, and runImport then clicks again while it runs.
		view(a, "button_import_from_beta").performClick();
		runImport(a, "button_import_from_beta");
		// The second click during the import started nothing.
		assertEquals(10, ShadowToast.shownToastCount());
		for (String t : new String[] { "import_start", "import_preference_start", "import_preference_finished",
				"import_user_dict_start", "import_user_words_start", "import_user_words_finished",
				"import_lean_words_start", "import_lean_words_finished", "import_user_dict_finished" }) {
			assertTrue(t, toastShown(t));
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		assertEquals(1.25f, prefs.getFloat(MazecConfig.PREF_KEY_WORDSPACING_COEF, 0f), 0f);
		assertTrue(prefs.getBoolean(MazecConfig.PREF_KEY_FULLSCREEN_ENABLED, false));
		// The other app's purchase records are not taken.
		assertFalse(prefs.contains("PurchaseProduct:com.zenvitec.mazec.addon.en"));
		assertEquals(2, userWords(mApp, "ja_JP").length);
		RecognitionUserDictionary dict = RecognitionUserDictionary.create("ja_JP", mApp);
		final int[] counts = new int[2];
		// The receiver is called from getLearnCharNumber, and the counts are read right after, so
		// the result must arrive before that call returns.
		dict.addResultReceiver(new RecognizerUserDictionaryResultReceiverAdapter() {
			@Override
			public void getLearnCharNumberResult(RecognitionUserDictionary sender, int implicitCount,
					int implicitMax, int explicitCount, int explicitMax) {
				counts[0] = implicitCount;
				counts[1] = explicitCount;
			}
		});
		dict.getLearnCharNumber();
		// The two implicit characters come from the two lines written earlier, and there are no
		// explicit ones.
		assertEquals(2, counts[0]);
		assertEquals(0, counts[1]);
	}

	@Test
	public void partialImportAndAppWithNoData() throws Exception {
		Context trial = installApp(TRIAL);
		ConvertEngine src = ConvertEngine.createConverter(trial, "ja_JP");
		src.addWord("r0", "w0");
		src.addWord("あい", "愛");
		src.addWord("こい", "恋");
		src.destroy();
		// This app now holds r0/w0 to r1998/w1998, so r0/w0 from the other app is a duplicate.
		fillUserWords(mApp, "ja_JP", 1999);
		Context sevenNotes = installApp(SEVENNOTES);
		installInitialLanguages();
		InstallGuideActivity a = start();

		// r0/w0 is held already, one more fits under the 2000-word limit, the last does not.
		runImport(a, "button_import_from_trial");
		assertTrue(toastShown("import_user_words_partially"));
		assertTrue(toastShown("import_user_dict_failed"));
		// 1999 held words plus one imported word gives 2000, and the third word is refused.
		assertEquals(2000, userWords(mApp, "ja_JP").length);

		// An app with no data: every step succeeds and nothing is created in that app.
		ShadowToast.reset();
		runImport(a, "button_import_from_7notes");
		// Ten toasts again, the same count as a full import.
		assertEquals(10, ShadowToast.shownToastCount());
		assertTrue(toastShown("import_user_words_finished"));
		assertTrue(toastShown("import_user_dict_finished"));
		assertFalse(toastShown("import_user_words_failed"));
		// Reading the app with no data must not create any database or preference file in its data
		// folder.
		assertEquals(0, countFiles(new File(sevenNotes.getApplicationInfo().dataDir)));
	}

	@Test
	public void unreadableUserDictionariesFailAndStayAsTheyAre() throws Exception {
		File notADatabase = MazecConfig.getConvertUserDictionary(installApp(BETA), "ja_JP");
		// The beta dictionary is a text file, not a database. The import must fail and leave its
		// bytes exactly as written, which the check after the import compares.
		writeLines(notADatabase, "not a database");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
				MazecConfig.getConvertUserDictionary(installApp(TRIAL), "ja_JP"), null);
		db.execSQL("CREATE TABLE words (word TEXT)");
		db.execSQL("INSERT INTO words (word) VALUES ('w')");
		db.close();
		installInitialLanguages();
		InstallGuideActivity a = start();

		runImport(a, "button_import_from_beta");
		assertTrue(toastShown("import_user_words_failed"));
		assertFalse(toastShown("import_user_words_finished"));
		assertEquals("not a database\n", new String(Files.readAllBytes(notADatabase.toPath()), "UTF-8"));

		// A table without the reading column.
		ShadowToast.reset();
		runImport(a, "button_import_from_trial");
		assertTrue(toastShown("import_user_words_failed"));
		assertFalse(toastShown("import_user_words_finished"));
	}

	/**
	 * Counts regular files in a tree. Directories count 0, so a tree of empty folders gives 0.
	 */
	private static int countFiles(File f) {
		int n = f.isFile() ? 1 : 0;
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			n += countFiles(children[i]);
		}
		return n;
	}
}
