/*
 * Drives MazecIms through ImsHarness, which starts the service with its views, writes strokes,
 * taps candidates and exposes the edit text and candidate bar. The tests cover writing,
 * candidates, committing, the popup, re-editing, the language button and the recognition context's
 * release and rebuild. Expectations are checked against the native state read with
 * MazecRACLibJNI.getContextState, whose handle comes from the IME's private mRecogContext through
 * reflection. A listener counts onContentsCleared notices. Native graphics mode makes bitmaps hold
 * real pixels, so the language symbols can be told apart by colour.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.recognizer.HwRecognitionContext;
import com.zenvitec.mazec.ui.CnvCandidatesView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The IME through its start: writing, candidates, committing, the popup, re-editing, the language
 * button and the recognition context's release and rebuild.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MazecImsTest {
	private ImsHarness h;
	/**
	 * Counts onContentsCleared notices; tests compare it before and after an action.
	 */
	private int cleared;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		h = ImsHarness.start();
		h.ims.addMazecEventListener(new MazecEventAdapter() {
			@Override
			public void onContentsCleared(MazecIms ims) {
				cleared++;
			}
		});
	}

	/**
	 * Reads the private field by reflection and returns 0 once the context is gone, so handles can
	 * be compared to tell a rebuilt context from the old one.
	 */
	private long contextHandle() throws Exception {
		Field f = MazecIms.class.getDeclaredField("mRecogContext");
		f.setAccessible(true);
		HwRecognitionContext ctx = (HwRecognitionContext) f.get(h.ims);
		return ctx == null ? 0 : ctx.getNativeContext();
	}

	/**
	 * Samples the centre pixel of the button's symbol; for the 8x8 images of installLanguage that
	 * is pixel (4, 4), filled with that language's colour.
	 */
	private int buttonPixel() {
		ImageView b = h.view("lang_button");
		Bitmap bmp = ((BitmapDrawable) b.getDrawable()).getBitmap();
		return bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2);
	}

	@Test
	public void startWriteAndCommit() throws Exception {
		// While alive the IME is the static instance; onDestroy clears it, as the end of this test
		// checks.
		assertSame(h.ims, MazecIms.getInstance());
		assertEquals(MazecConfig.getLanguageBaseDirectory(h.ims).getAbsolutePath(), h.ims.getLangDicDir());
		assertNotNull(((ImageView) h.view("lang_button")).getDrawable());
		assertFalse(h.bar().hasCandidates());
		// a touch on the bar drops the stroke being written
		View area = h.view("writing_area");
		// A DOWN on the writing area followed by a DOWN on the panel drops the stroke, so the UP
		// that completes it yields no result.
		ImsHarness.touch(area, android.view.MotionEvent.ACTION_DOWN, 10, 10);
		ImsHarness.touch(h.panel(), android.view.MotionEvent.ACTION_DOWN, 1, 1);
		ImsHarness.touch(area, android.view.MotionEvent.ACTION_UP, 30, 30);
		assertNull(h.ims.getHwrResult());

		// Registers the user word "ABC word" for the reading "abc"; the test expects three written
		// strokes to be recognised as "abc".
		h.userWords("abc", "ABC word");
		h.write(3);
		assertEquals("abc", h.ims.getHwrResult().getText());
		MazecRACLibJNI.ContextState st = MazecRACLibJNI.getContextState(contextHandle());
		// Guideline 3 of the native context is expected to equal the writing area's height in
		// pixels.
		assertEquals(h.view("writing_area").getHeight(), st.guidelines[3], 0.01f);
		// ja_JP uses a word spacing coefficient of 0, matching LocaleUtil in SettingsTest.
		assertEquals(0.0f, st.wordspacingCoef, 0.0f);
		assertTrue(h.bar().hasCurrentCandidate());
		assertEquals("ABC word", h.panel().getCandidateAt(1).candidate);

		int before = cleared;
		h.tapCandidate(1);
		assertEquals("ABC word", h.edit.getText().toString());
		// The tap commits the word, clears the contents and sends exactly one onContentsCleared.
		assertEquals(before + 1, cleared);
		assertNull(h.ims.getHwrResult());
		assertFalse(h.bar().hasCandidates());
		// st was fetched before the tap; the test expects it to carry the chosen text and the
		// stroke orders 1 to 3 it came from.
		assertEquals("ABC word", st.selectedText);
		assertArrayEquals(new long[] { 1, 2, 3 }, st.selectedStrokeOrders);

		// the next writing starts afresh; the current (first) candidate is committed
		h.write(1);
		assertEquals("a", h.ims.getHwrResult().getText());
		// Committing appends to the text already there, giving "ABC worda".
		h.bar().commitCurrentCandidate();
		assertEquals("ABC worda", h.edit.getText().toString());

		h.ims.onDestroy();
		assertNull(MazecIms.getInstance());
	}

	@Test
	public void moreButtonOpensPopupWithEveryCandidate() throws Exception {
		// Twelve candidates overflow the bar, so the more button must show.
		String[] words = new String[12];
		for (int i = 0; i < words.length; i++) {
			words[i] = "candidate number " + i;
		}
		h.userWords("a", words);
		h.write(1);
		// Idling lets layout run so the more button's visibility is set.
		ImsHarness.idle();
		View more = h.view("cnv_candiates_more_button");
		assertEquals(View.VISIBLE, more.getVisibility());

		// close, and a touch outside the list, commit nothing
		PopupWindow popup = open(more);
		CnvCandidatesView list = popup.getContentView().findViewById(RHelper.getResource("id.cnv_candidates_view"));
		// The list holds 13 entries at indices 0 to 12: the recognised text first and then the 12
		// words, so there is a rect for 12 but none for 13.
		assertNotNull(list.getCandidateRect(12));
		assertNull(list.getCandidateRect(13));
		popup.getContentView().findViewById(RHelper.getResource("id.btn_candi_close")).performClick();
		assertFalse(popup.isShowing());
		popup = open(more);
		// A touch at (1, 1) of the popup's content falls outside the list and only dismisses it.
		ImsHarness.touch(popup.getContentView(), android.view.MotionEvent.ACTION_DOWN, 1, 1);
		assertFalse(popup.isShowing());
		assertEquals("", h.edit.getText().toString());
		assertTrue(h.bar().hasCandidates());

		// a touch on a candidate of the list commits it
		popup = open(more);
		list = popup.getContentView().findViewById(RHelper.getResource("id.cnv_candidates_view"));
		// Index 11 is "candidate number 10", because index 0 holds the recognised text and word i
		// sits at i + 1.
		Rect rc = list.getCandidateRect(11);
		ImsHarness.tap(list, rc.exactCenterX(), rc.exactCenterY());
		assertFalse(popup.isShowing());
		assertEquals("candidate number 10", h.edit.getText().toString());
		assertFalse(h.bar().hasCandidates());
	}

	private PopupWindow open(View more) {
		ImsHarness.tap(more, 2, 2);
		// Robolectric records the latest popup shown, which is the one the tap just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	@Test
	public void selectedTextIsReEdited() throws Exception {
		h.userWords("hello", "HELLO!");
		h.edit.setText("hello world");
		h.edit.setSelection(0, 5);
		// Arguments are old start and end, new start and end, and the composing range (-1 for
		// none); selecting 0 to 5 puts "hello" into re-editing with candidates but no current
		// candidate.
		h.ims.onUpdateSelection(0, 0, 0, 5, -1, -1);
		ImsHarness.idle();
		assertTrue(h.ims.isInReedit());
		assertNull(h.ims.getHwrResult());
		assertFalse(h.bar().hasCurrentCandidate());
		assertEquals("HELLO!", h.panel().getCandidateAt(1).candidate);
		h.tapCandidate(1);
		// Only the selected range is replaced, leaving " world".
		assertEquals("HELLO! world", h.edit.getText().toString());
		assertFalse(h.ims.isInReedit());

		// the selection collapsing ends re-editing
		h.edit.setSelection(0, 6);
		// Selecting "HELLO!" (0 to 6) starts re-editing again.
		h.ims.onUpdateSelection(6, 6, 0, 6, -1, -1);
		assertTrue(h.ims.isInReedit());
		// Collapsing the selection to 3,3 ends re-editing and drops its candidates.
		h.ims.onUpdateSelection(0, 6, 3, 3, -1, -1);
		assertFalse(h.ims.isInReedit());
		assertFalse(h.bar().hasCandidates());
	}

	/**
	 * Installs a language with a 2.0 manifest and an 8x8 PNG of one colour, so buttonPixel can
	 * tell languages apart.
	 */
	private void installLanguage(String lang, int color) throws Exception {
		File dir = new File(MazecConfig.getLanguageBaseDirectory(h.ims), lang + "/images");
		dir.mkdirs();
		FileOutputStream os = new FileOutputStream(new File(dir.getParentFile(), "manifest.json"));
		os.write("{\"version\": \"2.0\"}".getBytes("UTF-8"));
		os.close();
		Bitmap bmp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		os = new FileOutputStream(new File(dir, "lang_symbol@2x.png"));
		bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}

	@Test
	public void languageButtonCyclesPurchasedInstalledLanguages() throws Exception {
		View button = h.view("lang_button");
		// Kept to tell whether a button press rebuilds the recognition context.
		long jaHandle = contextHandle();
		h.write(1);
		// with ja_JP alone nothing changes and what was written stays
		button.performClick();
		assertEquals("ja_JP", h.ims.getInputLanguage());
		assertEquals(jaHandle, contextHandle());
		assertTrue(h.bar().hasCandidates());
		int jaPixel = buttonPixel();

		// en_US (green) is purchased and fr_FR (red) is not; setNeedReload makes the manager
		// re-read both, and the word spacing is stored before the switch so the new context gets
		// it.
		installLanguage("en_US", 0xFF00FF00);
		installLanguage("fr_FR", 0xFFFF0000);
		LbInAppPurchaseUtils.purchasedProduct(h.ims, LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_EN);
		LangResouceManager.getInstance(h.ims).setNeedReload();
		PreferenceManager.getDefaultSharedPreferences(h.ims).edit().putFloat(MazecConfig.PREF_KEY_WORDSPACING_COEF, 0.5f).commit();

		// Writing before the switch shows that changing language drops pending candidates.
		h.write(2);
		button.performClick();
		// The choice is stored under the "input_language" preference.
		assertEquals("en_US", PreferenceManager.getDefaultSharedPreferences(h.ims).getString("input_language", null));
		assertFalse(h.bar().hasCandidates());
		assertNotEquals(jaHandle, contextHandle());
		assertNotEquals(jaPixel, buttonPixel());
		h.write(2);
		// The en_US context uses the stored 0.5, whereas ja_JP used 0.
		assertEquals(0.5f, MazecRACLibJNI.getContextState(contextHandle()).wordspacingCoef, 0.0f);

		// fr_FR is installed but not purchased
		button.performClick();
		assertEquals("ja_JP", h.ims.getInputLanguage());
		assertEquals(jaPixel, buttonPixel());
	}

	@Test
	public void freeAndReloadRecognitionContext() throws Exception {
		long handle = contextHandle();
		// Freeing answers false for a language not in use, true once for ja_JP, and false again
		// when it is already freed.
		assertFalse(h.ims.freeLanguageResource("en_US"));
		assertTrue(h.ims.freeLanguageResource("ja_JP"));
		assertFalse(h.ims.freeLanguageResource("ja_JP"));
		// Without a context, writing gives no result and no candidates.
		h.write(1);
		assertNull(h.ims.getHwrResult());
		assertFalse(h.bar().hasCandidates());

		// The reload builds a new context with a new handle, and recognition works again.
		h.ims.reloadLanguageResource();
		assertNotEquals(handle, contextHandle());
		h.write(2);
		assertEquals("ab", h.ims.getHwrResult().getText());
		assertTrue(h.bar().hasCandidates());
	}

	@Test
	public void installingThePackageOfTheLanguageInUseAmongOthersReloadsIt() throws Exception {
		File pkg = new File(h.ims.getCacheDir(), "pkg");
		// Thirteen languages all at 2.0, ja_JP among them, so every one installs and the IME's
		// language is reloaded.
		String[] langs = "ja_JP en_US fr_FR de_DE it_IT es_ES ru_RU pt_BR nl_NL pl_PL zh_CN zh_TW ko_KR".split(" ");
		for (String lang : langs) {
			LangResourceTest.langDir(pkg, lang, "{\"version\": \"2.0\"}");
		}
		long handle = contextHandle();
		assertEquals(langs.length, LangResouceManager.getInstance(h.ims).installLanguagePackage(pkg));
		assertNotEquals(handle, contextHandle());
		h.write(2);
		assertEquals("ab", h.ims.getHwrResult().getText());
	}
}
