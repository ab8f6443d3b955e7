/*
 * Exercises LangResouceManager under Robolectric. It covers the first-start install of ja_JP while
 * the install guide is open, installing language packages from a zip or a folder, and the purchase
 * flags that decide availability. It also covers deleting every installed language and rejecting
 * bad manifests. Each test starts from TestSupport.reset() and takes the manager from the
 * application. Installs are awaited through a listener or TestSupport.waitUntil, and then the main
 * looper is idled. The static helpers build language folders and zips on disk and are shared with
 * UpdateCheckTest.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Language resources: the initial install, language packages and what counts as available.
 */
@RunWith(RobolectricTestRunner.class)
public class LangResourceTest {
	/**
	 * Gives each test fresh folders for package sources, removed after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private LangResouceManager lrm;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		app = RuntimeEnvironment.getApplication();
		lrm = LangResouceManager.getInstance(app);
	}

	@Test
	public void firstStartInstallsJapaneseOnceAndTellsListeners() throws Exception {
		// A one-element array lets the anonymous listener count calls the test can read; a count
		// rather than a flag lets the test prove that the install announced itself exactly once,
		// though both this call and the guide asked for it.
		final int[] told = { 0 };
		lrm.addListener(new LangResouceManager.Listener() {
			@Override
			public void initialLanguagesInstalled() {
				told[0]++;
			}
		});
		// False because nothing is installed yet; the listener was added before this call so the
		// completion notice cannot be missed.
		assertFalse(lrm.checkInitialLanguages());
		// The guide's own call comes while the install runs: it starts nothing and waits for it.
		InstallGuideActivity guide = Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
		// waitUntil returns at the first notice, and settle() then idles about 200 ms more so that
		// a second, unwanted notice would show in the count.
		TestSupport.waitUntil(() -> told[0] > 0);
		settle();
		assertEquals(1, told[0]);
		// The guide's import button is expected to be enabled only once the install has finished.
		assertTrue(((TextView) guide.findViewById(RHelper.getResource("id.button_import_from_beta"))).isEnabled());
		assertTrue(lrm.checkInitialLanguages());
		// With the first argument true only purchased languages are listed, which after the first
		// start is ja_JP alone.
		assertEquals(Arrays.asList("ja_JP"), lrm.getAvailableLanguages(true, true));
		LangResouceManager.VersionInfo v = lrm.getVersion("ja_JP");
		// The initial ja_JP assets carry version 2.0.
		assertEquals(2, v.mVerMajor);
		assertEquals(0, v.mVerMinor);
		assertTrue(new File(MazecConfig.getLanguageBaseDirectory(app), "ja_JP/images/lang_symbol@2x.png").isFile());
		// The install leaves no temporary files behind in the cache directory.
		assertArrayEquals(new String[0], app.getCacheDir().list());
	}

	@Test
	public void installsPackagesInRangeFromZipAndFolderAndDeletesThem() throws Exception {
		final boolean[] told = { false };
		lrm.addListener(new LangResouceManager.Listener() {
			@Override
			public void initialLanguagesInstalled() {
				told[0] = true;
			}
		});
		MazecIms ims = Robolectric.buildService(MazecIms.class).create().get();
		// Creating the input view makes the language button show ja_JP's symbol; the bitmap object
		// is kept so later checks can tell whether the IME reloaded its language.
		ImageView langButton = (ImageView) ims.onCreateInputView().findViewById(RHelper.getResource("id.lang_button"));
		// Starting the IME triggers the initial install, which must finish before packages are
		// added.
		TestSupport.waitUntil(() -> told[0]);
		Bitmap shown = ((BitmapDrawable) langButton.getDrawable()).getBitmap();
		assertNotNull(shown);
		File src = tmp.newFolder("zipsrc");
		langDir(src, "fr_FR", "{\"version\": \"2.3\"}");
		langDir(src, "en_US", "{\"version\": \"1.0\"}");
		langDir(src, "de_DE", "{\"version\": \"3.0\"}");
		langDir(src, "it_IT", "{\"version\": \"0.9\"}");
		// A loose file at the package root is not a language folder and must be skipped.
		Files.write(new File(src, "readme.txt").toPath(), "not a language".getBytes("UTF-8"));
		// Only fr_FR 2.3 and en_US 1.0 are installed; de_DE 3.0 and it_IT 0.9 fall outside the
		// accepted versions and the readme is ignored, so the count is 2.
		assertEquals(2, lrm.installLanguagePackage(zip(src, tmp.newFile("pkg.zip"))));
		// File listing order is not fixed, so the names are sorted before comparing.
		assertArrayEquals(new String[] { "en_US", "fr_FR", "ja_JP" }, sorted(MazecConfig.getLanguageBaseDirectory(app).list()));
		assertEquals(Arrays.asList("ja_JP", "en_US", "fr_FR"), lrm.getAvailableLanguages(false, true));
		// The manifest text "2.3" gives a minor version of 3.
		assertEquals(3, lrm.getVersion("fr_FR").mVerMinor);
		// The IME's language (ja_JP) was not touched, so it was not reloaded.
		assertSame(shown, ((BitmapDrawable) langButton.getDrawable()).getBitmap());
		assertEquals(2, lrm.getSupportedVersion("fr_FR").mVer);

		// Only ja_JP is purchased until the store says otherwise; setNeedReload makes the lists follow.
		assertEquals(Arrays.asList("ja_JP"), lrm.getAvailableLanguages(true, true));
		assertFalse(lrm.isLatinAvailable(true, true));
		// The flag alone changes nothing until setNeedReload, because the manager keeps its
		// earlier answer.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PurchaseProduct:com.zenvitec.mazec.addon.en", true).commit();
		assertFalse(lrm.isAvailable("en_US", true, true));
		lrm.setNeedReload();
		assertTrue(lrm.isAvailable("en_US", true, true));
		assertTrue(lrm.isLatinAvailable(true, true));

		// A folder package replaces the installed language and is left as it was.
		File folder = tmp.newFolder("folder");
		// Version 1.7 is lower than the installed 2.0, yet it still replaces ja_JP.
		langDir(folder, "ja_JP", "{\"version\": \"1.7\"}");
		assertEquals(1, lrm.installLanguagePackage(folder));
		assertEquals(1, lrm.getVersion("ja_JP").mVerMajor);
		// The folder is copied, not moved: its manifest is still there afterwards.
		assertTrue(new File(folder, "ja_JP/manifest.json").isFile());
		// ja_JP is the IME's language, so this time the button's bitmap is a new object.
		assertNotSame(shown, ((BitmapDrawable) langButton.getDrawable()).getBitmap());
		assertArrayEquals(new String[0], app.getCacheDir().list());

		// After deletion nothing counts as installed; isAvailable with (true, false) still reports
		// ja_JP, which does not depend on the files, and the button is left with no bitmap.
		lrm.deleteInstalledLanguagePackages();
		assertArrayEquals(new String[0], MazecConfig.getLanguageBaseDirectory(app).list());
		assertEquals(Arrays.asList(), lrm.getAvailableLanguages(false, true));
		assertFalse(lrm.isAvailable("ja_JP", false, true));
		assertTrue(lrm.isAvailable("ja_JP", true, false));
		assertNull(((BitmapDrawable) langButton.getDrawable()).getBitmap());
	}

	@Test
	public void badManifestsInstallNothingForTheirLanguage() throws Exception {
		File good = tmp.newFolder("good");
		langDir(good, "en_US", "{\"version\": \"2.0\"}");
		// A valid en_US 2.0 is installed first so that the bad package's attempts to replace it
		// can be checked.
		assertEquals(1, lrm.installLanguagePackage(good));

		File bad = tmp.newFolder("bad");
		// Rejected cases follow: "2" has no minor part, fr_FR has no manifest, de_DE's manifest is
		// not JSON, and 3.1 and 0.1 are out of range.
		langDir(bad, "en_US", "{\"version\": \"2\"}");
		langDir(bad, "fr_FR", null);
		langDir(bad, "de_DE", "version 2.0");
		langDir(bad, "it_IT", "{\"version\": \"3.1\"}");
		langDir(bad, "es_ES", "{\"version\": \"0.1\"}");
		// xx_XX has a good manifest but is still expected to be skipped.
		langDir(bad, "xx_XX", "{\"version\": \"2.0\"}");
		// Nothing is installed, so en_US keeps its 2.0 and fr_FR stays unknown.
		assertEquals(0, lrm.installLanguagePackage(bad));
		assertArrayEquals(new String[] { "en_US" }, MazecConfig.getLanguageBaseDirectory(app).list());
		assertEquals(0, lrm.getVersion("en_US").mVerMinor);
		assertNull(lrm.getVersion("fr_FR"));

		// An installed folder whose manifest went bad no longer counts.
		Files.write(new File(MazecConfig.getLanguageBaseDirectory(app), "en_US/manifest.json").toPath(), "{".getBytes("UTF-8"));
		// Without the reload the manager would keep answering from what it read before.
		lrm.setNeedReload();
		assertFalse(lrm.isAvailable("en_US", false, true));
		assertNull(lrm.getVersion("en_US"));
	}

	// ---- helpers shared with UpdateCheckTest

	/** root/lang with the given manifest.json text (none when null) and the language's image. */
	static File langDir(File root, String lang, String manifest) throws IOException {
		// mkdirs also creates root, so callers may pass a folder that does not exist yet, as
		// MazecImsTest does with its cache-dir package.
		File dir = new File(root, lang);
		new File(dir, "images").mkdirs();
		if (manifest != null) {
			Files.write(new File(dir, "manifest.json").toPath(), manifest.getBytes("UTF-8"));
		}
		// Copies the real symbol PNG from the app's initial ja_JP assets so every language has an
		// image the button can decode.
		InputStream is = RuntimeEnvironment.getApplication().getAssets().open("lang/initial/ja_JP/images/lang_symbol@2x.png");
		try {
			// REPLACE_EXISTING lets a second call for the same folder overwrite the image.
			Files.copy(is, new File(dir, "images/lang_symbol@2x.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			is.close();
		}
		return dir;
	}

	/** A zip of dir's contents. */
	static File zip(File dir, File zip) throws IOException {
		// close() in finally writes the zip's central directory, and the file is a valid zip only
		// after that.
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		try {
			// The empty prefix keeps entry names relative to dir, so the language folders sit at
			// the zip root.
			addToZip(zos, dir, "");
		} finally {
			zos.close();
		}
		return zip;
	}

	private static void addToZip(ZipOutputStream zos, File dir, String prefix) throws IOException {
		for (File f : dir.listFiles()) {
			if (f.isDirectory()) {
				// Directories get no entry of their own; their names appear only as the "/"-ended
				// prefix of the files within.
				addToZip(zos, f, prefix + f.getName() + "/");
			} else {
				zos.putNextEntry(new ZipEntry(prefix + f.getName()));
				zos.write(Files.readAllBytes(f.toPath()));
				zos.closeEntry();
			}
		}
	}

	/** Gives work that should not happen the time to happen. */
	static void settle() throws Exception {
		// Ten rounds of a 20 ms sleep and a main-looper idle, about 200 ms in all, so that any
		// task posted from background work gets run.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String[] sorted(String[] a) {
		// Sorts in place and returns the same array.
		Arrays.sort(a);
		return a;
	}
}
