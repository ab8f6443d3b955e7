/*
 * Forwards this horizontal scroll view's scroll changes and layout passes to one optional
 * listener, so outside code can follow the scroll position and act when layout happens.
 * setScrollListener replaces any earlier listener. With null set, nothing is reported.
 */
package com.zenvitec.mazec.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that reports its scrolling and layout to a listener.
 */
public class ExtHorizontalScrollView extends HorizontalScrollView {
	public static interface OnHorizontalScrollListener {
		void onScrollChanged(ExtHorizontalScrollView hsv, int x, int y, int oldx, int oldy);
		void onLayouting(ExtHorizontalScrollView hsv);
	}

	private OnHorizontalScrollListener mScrollListener = null;

	public ExtHorizontalScrollView(Context context) {
		super(context);
	}

	public ExtHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollListener(OnHorizontalScrollListener l) {
		mScrollListener = l;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (mScrollListener != null) {
			mScrollListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The listener is called before super.onLayout, so it runs before the children are
		// positioned in this pass.
		if (mScrollListener != null) {
			mScrollListener.onLayouting(this);
		}
		super.onLayout(changed, l, t, r, b);
	}
}
