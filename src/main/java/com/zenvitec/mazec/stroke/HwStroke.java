/*
 * Records one stroke's points in writing order together with its stroke order, and derives the
 * bounding box from the points on demand.
 */
package com.zenvitec.mazec.stroke;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * One pen stroke: its points in writing order and its order among the strokes written.
 */
public class HwStroke {
	private final long mStrokeOrder;
	private final List<PointF> mPoints = new ArrayList<PointF>();

	public HwStroke(long strokeOrder) {
		mStrokeOrder = strokeOrder;
	}

	public void addPoint(float x, float y) {
		mPoints.add(new PointF(x, y));
	}

	public int countOfPoints() {
		return mPoints.size();
	}

	public List<PointF> points() {
		// Returns the live list, so a caller's changes alter this stroke.
		return mPoints;
	}

	/** The smallest rectangle holding every point; empty at 0,0 when there is none. */
	public RectF bounds() {
		RectF r = new RectF();
		int n = mPoints.size();
		for (int i = 0; i < n; i++) {
			PointF p = mPoints.get(i);
			if (i == 0) {
				// The first point seeds the rectangle and union grows it; e.g. (2,5) then (4,1)
				// gives left 2, top 1, right 4, bottom 5.
				r.set(p.x, p.y, p.x, p.y);
			} else {
				r.union(p.x, p.y);
			}
		}
		return r;
	}

	public long strokeOrder() {
		return mStrokeOrder;
	}
}
