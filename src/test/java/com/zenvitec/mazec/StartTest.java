/*
 * Robolectric tests that open each main screen: the install guide, the settings list, the add-on
 * store and the input method's input view. Each test checks that a few views or preferences are
 * there and passes the screen to show. show drains the main looper, lays the view out at a fixed
 * size, gathers its visible texts and writes a PNG. TestSupport.reset runs before every test, so
 * singletons and server properties do not carry over between tests. Tests that need a network
 * start a local server, point the matching system property at its base URL and stop the server in
 * a finally block.
 */
package com.zenvitec.mazec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvitec.mazec.purchase.BillingSupport;
import com.zenvitec.mazec.ui.CnvCandidatesBar;
import com.zenvitec.mazec.ui.CnvCandidatesBarPanel;
import com.zenvitec.standin.VendorCdnStandIn;
import com.zenvitec.standin.VendorStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's starts, as the README runs them: each opens its screen with its parts bound,
 * prints the texts it shows and saves a PNG of it under the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test. A test that needs a server must set the server property after
		// this call, because reset overwrites it.
		TestSupport.reset();
	}

	@Test
	public void installGuide() throws Exception {
		// setup() takes the activity through create, start, resume and visible, so the decor view
		// is attached before show measures it.
		Activity a = Robolectric.buildActivity(InstallGuideActivity.class).setup().get();
		List<String> texts = show("install_guide", a.getWindow().getDecorView(), 480, 800);
		// More than three texts shows that the guide's layout inflated its labels. An empty or
		// partly built layout fails here.
		assertTrue(texts.size() > 3);
		assertNotNull(a.findViewById(RHelper.getResource("id.to_lang_setting_button")));
		assertNotNull(a.findViewById(RHelper.getResource("id.to_mazec_setting_button")));
	}

	@Test
	public void settings() throws Exception {
		MazecPreferenceActivity a = Robolectric.buildActivity(MazecPreferenceActivity.class).setup().get();
		List<String> titles = new ArrayList<String>();
		// Titles are gathered depth first before show runs, so titles inside nested categories are
		// printed as well.
		collectTitles(a.getPreferenceScreen(), titles);
		System.out.println("settings: " + titles);
		show("settings", a.getWindow().getDecorView(), 480, 800);
		assertNotNull(a.findPreference("pref_key_add_user_word"));
		assertNotNull(a.findPreference("pref_key_update_dictionaries"));
		assertNotNull(a.findPreference("pref_key_help"));
	}

	@Test
	public void addonStore() throws Exception {
		// BillingSupport.install() runs here, before the activity is built, and its public key is
		// passed to the store server.
		VendorStoreStandIn store = new VendorStoreStandIn(BillingSupport.install().publicKey());
		store.start();
		try {
			// This must happen before buildActivity, or the store would still use the unreachable
			// address that reset set.
			System.setProperty("mazec.store.server", store.baseUrl());
			AddonStoreActivity a = Robolectric.buildActivity(AddonStoreActivity.class).setup().get();
			final TextView price = (TextView) a.findViewById(RHelper.getResource("id.layout_mazec_en"))
					.findViewById(RHelper.getResource("id.text_price"));
			// The price is filled in asynchronously. waitUntil drains the main looper for about 10
			// s at most and fails the test if no text arrives.
			TestSupport.waitUntil(() -> price.getText().length() > 0);
			show("addon_store", a.getWindow().getDecorView(), 480, 800);
			assertEquals(12, a.m_productViews.size());
			assertTrue(price.getText().length() > 0);
		} finally {
			store.stop();
		}
	}

	@Test
	public void inputMethod() throws Exception {
		// The CDN files are read from stubs/cdn, relative to the working directory.
		VendorCdnStandIn cdn = new VendorCdnStandIn(new File("stubs/cdn"));
		cdn.start();
		try {
			System.setProperty("mazec.cdn.server", cdn.baseUrl());
			BillingSupport.install();
			MazecIms ims = Robolectric.buildService(MazecIms.class).create().get();
			View input = ims.onCreateInputView();
			// The first show waits until the ja_JP resources report available, so the screenshot
			// shows a ready input view.
			TestSupport.waitUntil(() -> LangResouceManager.getInstance(ims).isAvailable("ja_JP", true, true));
			show("input_method", input, 480, 320);
			// three strokes on the writing area give candidates in the bar
			View area = input.findViewById(RHelper.getResource("id.writing_area"));
			// Stroke i starts at x = 60 + 60·i, which gives 60, 120 and 180. Each stroke goes down
			// at (x, 60), moves to (x+20, 100) and lifts at (x+30, 140). Every event has time 0.
			for (int i = 0; i < 3; i++) {
				float x = 60 + 60 * i;
				area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 60, 0));
				area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + 20, 100, 0));
				area.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + 30, 140, 0));
			}
			CnvCandidatesBarPanel panel = (CnvCandidatesBarPanel) find(input, CnvCandidatesBarPanel.class);
			List<String> candidates = new ArrayList<String>();
			// The loop stops at the first index where getCandidateAt returns null, so it relies on
			// null past the last candidate.
			for (int i = 0; panel.getCandidateAt(i) != null; i++) {
				candidates.add(panel.getCandidateAt(i).candidate);
			}
			System.out.println("input_method candidates: " + candidates);
			// The same name is used again, so this PNG overwrites the one saved before the
			// strokes.
			show("input_method", input, 480, 320);
			assertEquals("abc", candidates.get(0));
			assertTrue(find(input, CnvCandidatesBar.class) != null);
			// This holds only because reset cleared every static MazecIms field. Otherwise an
			// instance left over from an earlier test could still be returned.
			assertTrue(MazecIms.getInstance() == ims);
		} finally {
			cdn.stop();
		}
	}

	/**
	 * Walks the group in pre-order, so a group's own title comes before its children's titles. A
	 * null title is added as the string "null".
	 */
	private static void collectTitles(PreferenceGroup group, List<String> titles) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			titles.add(String.valueOf(p.getTitle()));
			if (p instanceof PreferenceGroup) {
				collectTitles((PreferenceGroup) p, titles);
			}
		}
	}

	/**
	 * Searches depth first and checks v itself before its children. Returns the first match in
	 * child order, or null when no view matches.
	 */
	private static View find(View v, Class<?> cls) {
		if (cls.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void texts(View v, List<String> out) {
		// An INVISIBLE or GONE view is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are left out. Buttons are TextViews, so their labels are collected too.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/** Prints the texts the view shows and saves a PNG of it, laid out at the given size. */
	private static List<String> show(String name, View v, int w, int h) throws Exception {
		// Drains posted main-looper work so that late updates reach the views before they are
		// measured and drawn.
		shadowOf(Looper.getMainLooper()).idle();
		// EXACTLY specs force the given size whatever the content wants. For example, the input
		// view is always laid out at 480×320.
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		List<String> out = new ArrayList<String>();
		texts(v, out);
		System.out.println(name + ": " + out);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		// The PNG goes to the buildDir system property, or to "target" when it is unset. The
		// directory must already exist, or FileOutputStream throws.
		File png = new File(System.getProperty("buildDir", "target"), name + ".png");
		FileOutputStream os = new FileOutputStream(png);
		try {
			// The quality argument has no effect for PNG, which is lossless.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		} finally {
			os.close();
		}
		System.out.println(name + ": saved " + png.getAbsolutePath());
		return out;
	}
}
