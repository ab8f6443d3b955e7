/*
 * Keeps the strokes in writing order in one list; getStrokes returns that live list, while clone
 * gives a copy with its own list that still shares the stroke objects.
 */
package com.zenvitec.mazec.stroke;

import java.util.ArrayList;
import java.util.List;

/**
 * The strokes written since the last commit, in writing order.
 */
public class HwStrokes implements Cloneable {
	private ArrayList<HwStroke> mStrokes = new ArrayList<HwStroke>();

	public void add(HwStroke stroke) {
		mStrokes.add(stroke);
	}

	public void clear() {
		mStrokes.clear();
	}

	public int strokeCount() {
		return mStrokes.size();
	}

	public HwStroke getStroke(int index) {
		return mStrokes.get(index);
	}

	public List<HwStroke> getStrokes() {
		return mStrokes;
	}

	/** A copy with its own list, so strokes added later do not reach it. */
	@Override
	public HwStrokes clone() {
		HwStrokes copy = new HwStrokes();
		copy.mStrokes.addAll(mStrokes);
		return copy;
	}
}
