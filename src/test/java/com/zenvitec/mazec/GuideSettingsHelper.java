/*
 * Test helpers for the settings and install guide tests under Robolectric. They install the
 * initial languages and wait for them, click preferences and dialog buttons, seed and read a
 * language's user dictionary, write text files, and register another app package with its own data
 * folder. Each UI helper idles the main looper, so the effects of a click are visible when it
 * returns.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.converter.MmjiWord;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;

/** Helpers shared by the settings and install guide tests. */
class GuideSettingsHelper {

	/** Installs the initial languages (from assets/lang) and waits for the end of the install. */
	static void installInitialLanguages() throws Exception {
		installInitialLanguages(null);
	}

	/**
	 * Same, with the background work run on the test thread through a held executor when one is
	 * given (so a test can look at the screen before the install).
	 */
	static void installInitialLanguages(PausedExecutorService held) throws Exception {
		if (held != null) {
			// Running the held executor first lets the queued background install proceed on this
			// thread before the wait begins.
			held.runAll();
		}
		final LangResouceManager lrm = LangResouceManager.getInstance(RuntimeEnvironment.getApplication());
		// The flag starts from what checkInitialLanguages returns, so when that is true the wait
		// ends without the listener. The one-element array lets the listener and the lambda share
		// the flag.
		final boolean[] done = { lrm.checkInitialLanguages() };
		lrm.addListener(new LangResouceManager.Listener() {
			@Override
			public void initialLanguagesInstalled() {
				done[0] = true;
			}
		});
		TestSupport.waitUntil(() -> done[0]);
	}

	/** Clicks a preference as the list of its screen does. */
	static void click(PreferenceActivity a, Preference p) {
		ListAdapter adapter = a.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Items are matched by identity, and the position found is what the screen's item
			// click needs.
			if (adapter.getItem(i) == p) {
				a.getPreferenceScreen().onItemClick(null, null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(p.getKey() + " not on screen");
	}

	/** Presses OK of a dialog preference's open dialog. */
	static void pressOk(DialogPreference p) {
		Dialog d = p.getDialog();
		((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Puts count words (reading rN, word wN) into the user dictionary of lang. */
	static void fillUserWords(Context ctx, String lang, int count) {
		ConvertEngine.createConverter(ctx, lang).destroy();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MazecConfig.getConvertUserDictionary(ctx, lang).getPath(), null, 0);
		// All rows go in one transaction. With count 3 the words are r0/w0, r1/w1 and r2/w2.
		db.beginTransaction();
		try {
			for (int i = 0; i < count; i++) {
				db.execSQL("INSERT INTO words (reading, word) VALUES (?, ?)", new Object[] { "r" + i, "w" + i });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	static MmjiWord[] userWords(Context ctx, String lang) {
		ConvertEngine c = ConvertEngine.createConverter(ctx, lang);
		try {
			// The converter is destroyed in finally, also when userWords throws.
			return c.userWords();
		} finally {
			c.destroy();
		}
	}

	static void writeLines(File f, String... lines) throws Exception {
		// Parent directories are created first, so a path inside another app's data folder can be
		// written.
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		try {
			for (String l : lines) {
				os.write((l + "\n").getBytes("UTF-8"));
			}
		} finally {
			os.close();
		}
	}

	/** Installs another app with a data folder beside this app's; returns its context. */
	static Context installApp(String pkg) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PackageInfo pi = new PackageInfo();
		pi.packageName = pkg;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pkg;
		// The data folder is a sibling of this app's own, named after the package.
		pi.applicationInfo.dataDir = new File(app.getDataDir().getParentFile(), pkg).getAbsolutePath();
		shadowOf(app.getPackageManager()).installPackage(pi);
		// CONTEXT_IGNORE_SECURITY lets the test open a context for the package it just registered.
		return app.createPackageContext(pkg, Context.CONTEXT_IGNORE_SECURITY);
	}
}
