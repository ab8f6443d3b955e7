/*
 * Tests the candidates bar's scrolling panel, current-candidate cursor, more button and touch
 * selection through ImsHarness, whose write puts strokes into the input view and whose edit field
 * receives commits. One written stroke reads "a", so candidate 0 is always "a" and the user words
 * registered for reading "a" follow from index 1: candidates("b", "c") gives a, b, c. Each test
 * checks the edit text after committing to see which candidate was taken.
 */
package com.zenvitec.mazec.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.mazec.ImsHarness;
import com.zenvitec.mazec.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The candidates bar's rules, with candidates made by writing one stroke ("a") and user words
 * read "a".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CnvCandidatesBarTest {
	private ImsHarness h;
	private CnvCandidatesBar bar;
	private CnvCandidatesBarPanel panel;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		h = ImsHarness.start();
		bar = h.bar();
		panel = h.panel();
	}

	private void candidates(String... words) {
		// User words are registered before writing so the stroke's candidates include them.
		h.userWords("a", words);
		h.write(1);
	}

	private static String[] longWords(int n) {
		String[] words = new String[n];
		for (int i = 0; i < n; i++) {
			words[i] = "long candidate " + i;
		}
		return words;
	}

	private void layoutInput(int width) {
		// Exact width, unspecified height: laying out the input view at another width changes the
		// room the bar has, which decides whether the more button shows.
		h.input.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		h.input.layout(0, 0, width, h.input.getMeasuredHeight());
	}

	@Test
	public void moreButtonShowsOnlyWhileCandidatesOverflow() {
		View more = h.view("cnv_candiates_more_button");
		candidates("one", "two");
		assertTrue(bar.hasCandidates());
		assertEquals(View.GONE, more.getVisibility());
		h.tapCandidate(0);

		h.userWords("a", longWords(6));
		h.write(1);
		assertEquals(View.VISIBLE, more.getVisibility());
		// Cell 8's right edge is taken as the width the candidates need; 200 pixels more fits them
		// all, half of it does not.
		int full = panel.getCandidateRectAt(8).right;
		// laid out wider than every candidate, then narrower again
		layoutInput(full + 200);
		assertEquals(View.GONE, more.getVisibility());
		layoutInput(full / 2);
		assertEquals(View.VISIBLE, more.getVisibility());
		// committing empties the bar
		bar.commitCurrentCandidate();
		// "aa": the first "a" came from tapping candidate 0 earlier, the second from committing
		// the current candidate, which after writing is the first.
		assertEquals("aa", h.edit.getText().toString());
		assertFalse(bar.hasCandidates());
		assertEquals(View.GONE, more.getVisibility());
	}

	@Test
	public void currentCandidateCyclesResetsAndCommits() {
		candidates("b", "c");
		assertTrue(bar.hasCurrentCandidate());
		// the current candidate moves 0 -> 1 -> 2 -> 0 -> 1
		for (int i = 0; i < 4; i++) {
			bar.setCurrentCandidateToNext();
		}
		// With no current candidate, committing does nothing and returns false.
		bar.resetCurrentCandidate();
		assertFalse(bar.hasCurrentCandidate());
		assertFalse(bar.commitCurrentCandidate());
		// after a reset the next candidate is the first
		bar.setCurrentCandidateToNext();
		bar.setCurrentCandidateToNext();
		// The second step lands on index 1, "b".
		assertTrue(bar.commitCurrentCandidate());
		assertEquals("b", h.edit.getText().toString());

		// the first candidate, current after writing, can be reset too
		candidates();
		bar.resetCurrentCandidate();
		assertFalse(bar.hasCurrentCandidate());
		// and the cycle wraps from the last to the first
		for (int i = 0; i < 4; i++) {
			bar.setCurrentCandidateToNext();
		}
		// Four steps from a reset end on index 0, so "a" follows "b".
		assertTrue(bar.commitCurrentCandidate());
		assertEquals("ba", h.edit.getText().toString());
	}

	@Test
	public void layoutStopsAtTheCellCrossingTheWidth() {
		// Ten long words overflow the bar, so the panel lays out cells only until one reaches past
		// the bar's width.
		candidates(longWords(10));
		int barWidth = bar.getWidth();
		int laidOut = panel.getWidth();
		assertTrue(laidOut > barWidth);
		int k = 0;
		// Finds the first cell whose right edge reaches the panel width; it must be the last laid
		// out, and the one before it must still fit in the bar.
		while (panel.getCandidateRectAt(k).right < laidOut) {
			k++;
		}
		assertEquals(laidOut, panel.getCandidateRectAt(k).right);
		assertTrue(panel.getCandidateRectAt(k - 1).right <= barWidth);
		// scrolling lays out the rest
		ExtHorizontalScrollView scroller = h.view("cnv_candidates_bar_scroller");
		// Scrolling by 40 pixels makes the panel lay out the remaining cells, up to index 10, the
		// last of the eleven.
		scroller.scrollTo(40, 0);
		ImsHarness.idle();
		assertEquals(panel.getCandidateRectAt(10).right, panel.getWidth());
		assertTrue(panel.getWidth() > laidOut);
		// cells follow each other 4 pixels apart
		Rect r1 = panel.getCandidateRectAt(1);
		// For example, if cell 1 ends at 120, cell 2 starts at 124.
		assertEquals(r1.right + 4, panel.getCandidateRectAt(2).left);
	}

	@Test
	public void emojiCandidateIsLaidOutDrawnAndCommitted() {
		// Text ending in a surrogate pair must still get a cell of its own width followed by the
		// usual 4-pixel gap.
		String emoji = "ok \uDBB8\uDC00";
		candidates(emoji, "next");
		Rect re = panel.getCandidateRectAt(1);
		assertTrue(re.width() > 0);
		assertEquals(re.right + 4, panel.getCandidateRectAt(2).left);
		// Drawing into a bitmap only checks that painting the bar with this candidate runs; no
		// pixel is asserted.
		Bitmap bmp = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bmp));
		// Index 1 is the emoji candidate, since index 0 is the written "a".
		h.tapCandidate(1);
		assertEquals(emoji, h.edit.getText().toString());
	}

	@Test
	public void onlyATouchStartedAndEndedOnOneCellSelects() {
		candidates("bb", "cc");
		Rect r0 = panel.getCandidateRectAt(0);
		Rect r1 = panel.getCandidateRectAt(1);
		// y is the cells' vertical middle; r0.right + 2 falls inside the 4-pixel gap after cell 0,
		// so the first tap hits no cell.
		float y = r0.exactCenterY();
		// in the gap between two cells
		ImsHarness.tap(panel, r0.right + 2, y);
		// from one cell to another
		ImsHarness.touch(panel, MotionEvent.ACTION_DOWN, r0.exactCenterX(), y);
		ImsHarness.touch(panel, MotionEvent.ACTION_MOVE, r1.exactCenterX(), y);
		ImsHarness.touch(panel, MotionEvent.ACTION_UP, r1.exactCenterX(), y);
		// released below the bar, or cancelled
		ImsHarness.touch(panel, MotionEvent.ACTION_DOWN, r1.exactCenterX(), y);
		ImsHarness.touch(panel, MotionEvent.ACTION_UP, r1.exactCenterX(), panel.getHeight() + 5);
		ImsHarness.touch(panel, MotionEvent.ACTION_DOWN, r1.exactCenterX(), y);
		ImsHarness.touch(panel, MotionEvent.ACTION_CANCEL, r1.exactCenterX(), y);
		// An UP after CANCEL, even over the cell, selects nothing.
		ImsHarness.touch(panel, MotionEvent.ACTION_UP, r1.exactCenterX(), y);
		// None of the gestures above committed anything, and the candidates are still offered.
		assertEquals("", h.edit.getText().toString());
		assertTrue(bar.hasCandidates());
		// moved out and back in
		ImsHarness.touch(panel, MotionEvent.ACTION_DOWN, r1.exactCenterX(), y);
		// Leaving the cell mid-gesture does not cancel it: coming back and lifting at r1.left + 1,
		// just inside cell 1, still commits "bb".
		ImsHarness.touch(panel, MotionEvent.ACTION_MOVE, r1.exactCenterX(), -10);
		ImsHarness.touch(panel, MotionEvent.ACTION_MOVE, r1.left + 1, y);
		ImsHarness.touch(panel, MotionEvent.ACTION_UP, r1.left + 1, y);
		assertEquals("bb", h.edit.getText().toString());
	}
}
