/*
 * Lets callers choose the colour of the scroll view's fading edges. setFadingEdgeColor stores the
 * colour and invalidates, so the next draw uses it, and getSolidColor hands it to View.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView whose fading edges are drawn in a set colour.
 */
public class ExtScrollView extends ScrollView {
	private int mFadingEdgeColor = 0;

	public ExtScrollView(Context context) {
		super(context);
	}

	public ExtScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setFadingEdgeColor(int color) {
		mFadingEdgeColor = color;
		invalidate();
	}

	/**
	 * View draws the fading edges in the solid colour when it is not 0.
	 */
	@Override
	public int getSolidColor() {
		return mFadingEdgeColor;
	}
}
