/*
 * Draws one list of conversion candidates as a wrapping grid of cells: initView measures each
 * candidate's text, gives it a Rect in mCells and sets the height that onMeasure reports, onDraw
 * paints the cells from those Rects, and onTouchEvent maps touches back to cells to pick a
 * candidate. mCandidates and mCells are filled together and stay index-aligned, so a cell index is
 * also a candidate index. mCurIndex underlines the current candidate and mTouchedIndex highlights
 * the cell under the finger.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.converter.ConvertResult;
import com.zenvitec.mazec.converter.MmjiWord;

import java.util.ArrayList;

/**
 * Every candidate of a conversion, laid out left to right in rows that wrap at the given width;
 * a touch released on the candidate it started on selects it.
 */
public class CnvCandidatesView extends View {
	public static interface OnSelectListener {
		void onSelect(MmjiWord w);
	}

	private OnSelectListener mListener = null;
	/**
	 * Starts empty so drawing and touches work before initView.
	 */
	private MmjiWord[] mCandidates = new MmjiWord[0];
	private ArrayList<Rect> mCells = new ArrayList<Rect>();		///< each candidate's cell, in view coordinates
	/**
	 * The width given to initView, reported by onMeasure as the wanted width.
	 */
	private int mWidth = 0;
	/**
	 * Rows times mRowHeight, or 0 with no candidates.
	 */
	private int mHeight = 0;
	private int mRowHeight;
	private int mTextPadding;
	private int mBkColor;
	private int mBkColorTouched;
	private int mBorderColor;
	private int mCurLineColor;
	private int mCurLineHeight;
	private Paint mPaint = new Paint();
	/**
	 * -1 means none; an index past the cells draws no underline.
	 */
	private int mCurIndex = -1;
	/**
	 * The cell under ACTION_DOWN; -1 when none, and again after up or cancel.
	 */
	private int mTouchedIndex = -1;

	public CnvCandidatesView(Context context) {
		super(context);
		init(context);
	}

	public CnvCandidatesView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Sizes and colours are read by resource name through RHelper; the text size set here is the
	 * one initView measures with, so layout and drawing agree.
	 */
	private void init(Context context) {
		Resources res = context.getResources();
		mRowHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_h"));
		mTextPadding = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_text_padding"));
		mBkColor = res.getColor(RHelper.getResource("color.cnv_candidates_bar_back_normal"));
		mBkColorTouched = res.getColor(RHelper.getResource("color.cnv_candidates_bar_back_touched"));
		mBorderColor = res.getColor(RHelper.getResource("color.cnv_candidates_bar_border_dark"));
		mCurLineColor = res.getColor(RHelper.getResource("color.cnv_candidates_bar_cur_line"));
		mCurLineHeight = res.getDimensionPixelSize(RHelper.getResource("dimen.cnv_candates_bar_cur_line_height"));
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(res.getDimension(RHelper.getResource("dimen.cnv_candates_bar_text_size")));
	}

	/**
	 * Lays out the candidates of listType within width; a candidate wider than the width gets a row
	 * of its own.
	 */
	public void initView(ConvertResult cnvResult, int listType, int width) {
		// A null result clears the view.
		mCandidates = cnvResult != null ? cnvResult.getCandidates(listType) : new MmjiWord[0];
		mWidth = width;
		mCells.clear();
		// Old indices refer to the previous list, so both are reset.
		mCurIndex = -1;
		mTouchedIndex = -1;
		int x = 0;
		int y = 0;
		for (MmjiWord w : mCandidates) {
			// Text width rounded up plus padding on both sides; e.g. text 41.2 px with padding 8
			// gives 42 + 16 = 58.
			int cw = (int)Math.ceil(mPaint.measureText(w.candidate)) + mTextPadding * 2;
			// The x > 0 test keeps an over-wide candidate at the start of the current row instead
			// of leaving an empty row; e.g. width 100 and cells 60 then 50 put the second at x 0
			// of row 2.
			if (x > 0 && x + cw > width) {
				x = 0;
				y += mRowHeight;
			}
			mCells.add(new Rect(x, y, x + cw, y + mRowHeight));
			x += cw;
		}
		// E.g. three rows of height 40 leave y at 80, giving height 120.
		mHeight = mCells.isEmpty() ? 0 : y + mRowHeight;
		// requestLayout lets onMeasure pick up the new height; invalidate redraws the new cells.
		requestLayout();
		invalidate();
	}

	public void setOnSelectListener(OnSelectListener l) {
		mListener = l;
	}

	public void setCurrentCandidateIndex(int index) {
		mCurIndex = index;
		invalidate();
	}

	/** The cell of the candidate, or null when there is no such candidate. */
	public Rect getCandidateRect(int index) {
		// Returns a copy, so the caller cannot move the cell.
		return 0 <= index && index < mCells.size() ? new Rect(mCells.get(index)) : null;
	}

	/**
	 * Right and bottom edges are excluded, so a point on a shared edge belongs to the next cell;
	 * -1 when outside every cell.
	 */
	private int cellIndexAt(float x, float y) {
		for (int i = 0; i < mCells.size(); i++) {
			Rect rc = mCells.get(i);
			if (rc.left <= x && x < rc.right && rc.top <= y && y < rc.bottom) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The cell is taken only on down; moves are ignored and the highlight stays on that
			// cell.
			mTouchedIndex = cellIndexAt(event.getX(), event.getY());
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int idx = mTouchedIndex;
			mTouchedIndex = -1;
			invalidate();
			// Selects only when up lands in the same cell as down, so sliding off a candidate
			// drops the pick; the highlight is already cleared when the listener runs.
			if (idx >= 0 && idx == cellIndexAt(event.getX(), event.getY()) && mListener != null) {
				playSoundEffect(SoundEffectConstants.CLICK);
				mListener.onSelect(mCandidates[idx]);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			mTouchedIndex = -1;
			invalidate();
			break;
		}
		// Consumes every event, so the view keeps receiving the gesture even after a down on empty
		// space.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// resolveSize keeps the wanted size unless the parent's spec limits it; e.g. wanted 120
		// under AT_MOST 100 gives 100.
		setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBkColor);
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		// Centre alignment lets the text be drawn at the cell's centre x.
		mPaint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < mCells.size(); i++) {
			Rect rc = mCells.get(i);
			if (i == mTouchedIndex) {
				mPaint.setColor(mBkColorTouched);
				canvas.drawRect(rc, mPaint);
			}
			if (i == mCurIndex) {
				mPaint.setColor(mCurLineColor);
				// An underline mCurLineHeight tall along the cell's bottom.
				canvas.drawRect(rc.left, rc.bottom - mCurLineHeight, rc.right, rc.bottom, mPaint);
			}
			MmjiWord w = mCandidates[i];
			// wordType 4 is a correction candidate
			mPaint.setColor(w.wordType == 4 ? Color.BLUE : Color.BLACK);
			// Ascent is negative, so subtracting half of ascent plus descent centres the glyphs
			// vertically; e.g. ascent -30 and descent 8 put the baseline 11 px below the cell's
			// centre.
			canvas.drawText(w.candidate, rc.exactCenterX(), rc.exactCenterY() - (fm.ascent + fm.descent) / 2, mPaint);
			mPaint.setColor(mBorderColor);
			// Borders are drawn one pixel inside the right and bottom edges, which belong to the
			// next cell, so neighbouring borders never overlap.
			canvas.drawLine(rc.right - 1, rc.top, rc.right - 1, rc.bottom, mPaint);
			canvas.drawLine(rc.left, rc.bottom - 1, rc.right, rc.bottom - 1, mPaint);
		}
	}
}
