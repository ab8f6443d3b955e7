/*
 * Builds the IME as a test fixture. The service is created, the Japanese language is waited for,
 * its input view is placed under an EditText in an activity, and input starts on the EditText's
 * connection. Helpers then find views by resource id name, add user words, and write strokes and
 * tap by dispatching synthetic touch events, idling the main looper after each gesture so the
 * IME's posted work has run.
 */
package com.zenvitec.mazec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.inputmethodservice.InputMethodService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenvitec.mazec.converter.ConvertEngine;
import com.zenvitec.mazec.ui.CnvCandidatesBar;
import com.zenvitec.mazec.ui.CnvCandidatesBarPanel;
import com.zenvitec.mazec.ui.MazecInputView;


import org.robolectric.Robolectric;

/**
 * The IME as a device runs it: the service started, its initial language installed, its input
 * view on screen under an EditText whose input connection it serves.
 */
public class ImsHarness {
	public MazecIms ims;
	public Activity activity;
	public EditText edit;
	public MazecInputView input;

	public static ImsHarness start() throws Exception {
		ImsHarness h = new ImsHarness();
		h.ims = Robolectric.buildService(MazecIms.class).create().get();
		final LangResouceManager lrm = LangResouceManager.getInstance(h.ims);
		// Input starts only after ja_JP is reported available, so tests begin with a usable
		// language.
		TestSupport.waitUntil(() -> lrm.isAvailable("ja_JP", false, true));
		h.activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(h.activity);
		root.setOrientation(LinearLayout.VERTICAL);
		h.edit = new EditText(h.activity);
		root.addView(h.edit);
		h.input = (MazecInputView) h.ims.onCreateInputView();
		root.addView(h.input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		h.activity.setContentView(root);
		EditorInfo ei = new EditorInfo();
		InputConnection ic = h.edit.onCreateInputConnection(ei);
		((InputMethod) ((InputMethodService) h.ims).onCreateInputMethodInterface()).startInput(ic, ei);
		h.ims.onStartInputView(ei, false);
		idle();
		return h;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}


	public <T extends View> T view(String id) {
		return input.findViewById(RHelper.getResource("id." + id));
	}

	public CnvCandidatesBar bar() {
		return view("cnv_candidates_bar");
	}

	public CnvCandidatesBarPanel panel() {
		return view("cnv_candidates_bar_panel");
	}

	/** Adds user words read as reading to the input language's dictionary. */
	public void userWords(String reading, String... words) {
		ConvertEngine e = ConvertEngine.createConverter(ims, ims.getInputLanguage());
		for (String w : words) {
			e.addWord(reading, w);
		}
		e.destroy();
	}

	/** Writes n short strokes on the writing area. */
	public void write(int n) {
		View area = view("writing_area");
		for (int i = 0; i < n; i++) {
			// Strokes are 30 pixels apart in x. The third stroke (i = 2) runs from (80, 20)
			// through (90, 40) to (100, 60).
			float x = 20 + 30 * i;
			touch(area, MotionEvent.ACTION_DOWN, x, 20);
			touch(area, MotionEvent.ACTION_MOVE, x + 10, 40);
			touch(area, MotionEvent.ACTION_UP, x + 20, 60);
		}
		idle();
	}

	/** Taps the view at local x, y. */
	public static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Taps the middle of the panel's candidate cell (scrolled into view). */
	public void tapCandidate(int index) {
		// The rect is in panel coordinates, and its centre is tapped.
		Rect rc = panel().getCandidateRectAt(index);
		tap(panel(), rc.exactCenterX(), rc.exactCenterY());
	}

	public static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both now, and the event is recycled once dispatched.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}
}
