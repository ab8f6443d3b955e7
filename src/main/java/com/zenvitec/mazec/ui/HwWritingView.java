/*
 * Turns touch events into pen strokes, draws them over a background and a guide line, and passes
 * the whole stroke set to the IME for recognition each time a stroke ends. init must run before
 * touches arrive: it reads the colours and pen width and registers a listener that empties the
 * strokes when the IME clears its contents. release undoes that registration. Finished strokes and
 * the stroke in progress are kept apart, so cancelling drops only the unfinished one.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zenvitec.mazec.MazecEventAdapter;
import com.zenvitec.mazec.MazecEventListener;
import com.zenvitec.mazec.MazecIms;
import com.zenvitec.mazec.RHelper;
import com.zenvitec.mazec.stroke.HwStroke;
import com.zenvitec.mazec.stroke.HwStrokes;

import java.util.List;

/**
 * The writing area: collects pen strokes, draws them, and hands the strokes to the IME for
 * recognition each time a stroke ends. The strokes are cleared when the IME clears its contents.
 */
public class HwWritingView extends View {
	private MazecIms mIms = null;
	private HwStrokes mStrokes = new HwStrokes();
	private HwStroke mCurStroke = null;		///< the stroke being written, null when the pen is up
	/**
	 * Incremented on every ACTION_DOWN, so each stroke gets a distinct, rising order number. It is
	 * not reset when the strokes are cleared.
	 */
	private long mNextStrokeOrder = 0;
	private Paint mPenPaint = new Paint();
	private int mBackColor;
	private int mGuideColor;

	public HwWritingView(Context context) {
		super(context);
	}

	public HwWritingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	void init(MazecIms ims) {
		mIms = ims;
		Resources res = ims.getResources();
		mBackColor = res.getColor(RHelper.getResource("color.writing_area_back"));
		mGuideColor = res.getColor(RHelper.getResource("color.writing_area_guideline"));
		mPenPaint.setAntiAlias(true);
		mPenPaint.setStyle(Paint.Style.STROKE);
		mPenPaint.setStrokeCap(Paint.Cap.ROUND);
		mPenPaint.setStrokeWidth(res.getDimension(RHelper.getResource("dimen.writing_area_pen_width")));
		mPenPaint.setColor(res.getColor(RHelper.getResource("color.writing_area_pen")));
		ims.addMazecEventListener(mMazecEventListener);
	}

	void release(MazecIms ims) {
		ims.removeMazecEventListener(mMazecEventListener);
	}

	private MazecEventListener mMazecEventListener = new MazecEventAdapter() {
		@Override
		public void onContentsCleared(MazecIms ims) {
			mStrokes.clear();
			mCurStroke = null;
			invalidate();
		}
	};

	/**
	 * Drops the stroke being written, if any.
	 * @return true when a stroke was dropped
	 */
	boolean cancelStroke() {
		if (mCurStroke == null) {
			return false;
		}
		mCurStroke = null;
		invalidate();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A new down always starts a fresh stroke, and an unfinished stroke from before is
			// dropped without being added.
			mCurStroke = new HwStroke(mNextStrokeOrder++);
			mCurStroke.addPoint(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCurStroke != null) {
				// Samples batched into this move event are added first, in order, so fast pen
				// motion keeps every point and not only the latest.
				for (int i = 0; i < event.getHistorySize(); i++) {
					mCurStroke.addPoint(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				mCurStroke.addPoint(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mCurStroke != null) {
				mCurStroke.addPoint(event.getX(), event.getY());
				mStrokes.add(mCurStroke);
				mCurStroke = null;
				// Recognition gets the whole stroke set, not just the new stroke, together with
				// the view height.
				mIms.recognize(mStrokes, getHeight());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelStroke();
			break;
		}
		// Every event redraws, even one ignored because no stroke is open. Returning true claims
		// the gesture, so the move and up events of the same touch keep coming to this view.
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mBackColor);
		Paint guide = new Paint();
		guide.setColor(mGuideColor);
		// The guide line sits two thirds of the way down: on a 300-pixel-high view it is drawn at
		// y = 200.
		float base = getHeight() * 2 / 3.0f;
		canvas.drawLine(0, base, getWidth(), base, guide);
		for (HwStroke s : mStrokes.getStrokes()) {
			drawStroke(canvas, s);
		}
		if (mCurStroke != null) {
			drawStroke(canvas, mCurStroke);
		}
	}

	private void drawStroke(Canvas canvas, HwStroke s) {
		List<PointF> points = s.points();
		for (int i = 1; i < points.size(); i++) {
			PointF p0 = points.get(i - 1);
			PointF p1 = points.get(i);
			canvas.drawLine(p0.x, p0.y, p1.x, p1.y, mPenPaint);
		}
		// A one-point stroke has no segments, so it is drawn as a dot. A stroke with no points
		// draws nothing.
		if (points.size() == 1) {
			canvas.drawPoint(points.get(0).x, points.get(0).y, mPenPaint);
		}
	}
}
