/*
 * Holds stroke orders in a private array copied on the way in and on the way out, so callers never
 * share it.
 */
package com.zenvitec.mazec.recognizer;

/**
 * The strokes (by stroke order) a recognised text was made from.
 */
public class HwCandidates {
	private final long[] mStrokeOrders;

	public HwCandidates(long[] strokeOrders) {
		mStrokeOrders = strokeOrders.clone();
	}

	public long[] getStrokeOrders() {
		return mStrokeOrders.clone();
	}
}
