package com.zenvitec.mazec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native handwriting recognition library (the JNI entry points of the mazec
 * recognition engine), which cannot be had. It keeps what it is given per context handle and
 * recognises nothing. Its one rule: a result's text holds one placeholder character per stroke,
 * stroke k (0-based, in the order given) giving the letter (char)('a' + k % 26); so 3 strokes read
 * "abc". recognize hands out a new non-zero result handle for non-empty strokes, 0 for none.
 */
public class MazecRACLibJNI {

	/** What one recognition context has been given. */
	public static class ContextState {
		public float[] guidelines;
		public int filter;
		public float wordspacingCoef;
		public int strokeCount;
		public long execContext;
		public long[] selectedStrokeOrders;
		public String selectedText;
		public List<long[]> blockSelection = new ArrayList<long[]>();
	}

	private static String sResourceDirectory;
	private static final Map<Long, ContextState> sContexts = new HashMap<Long, ContextState>();
	private static final Map<Long, String> sResults = new HashMap<Long, String>();
	private static long sNextResult = 1;

	private static synchronized ContextState state(long hContext) {
		ContextState s = sContexts.get(hContext);
		if (s == null) {
			s = new ContextState();
			sContexts.put(hContext, s);
		}
		return s;
	}

	/** What the context holds now (for tests). */
	public static synchronized ContextState getContextState(long hContext) {
		return state(hContext);
	}

	public static synchronized void setIMResourceDirectory(String dir) {
		sResourceDirectory = dir;
	}

	public static synchronized void setGuidelines(long hContext, float ascender, float xHeight, float base, float descender) {
		state(hContext).guidelines = new float[] { ascender, xHeight, base, descender };
	}

	public static synchronized void setFilter(long hContext, int filter) {
		state(hContext).filter = filter;
	}

	public static synchronized long recognize(long hContext, float[] xcords, float[] ycords, int[] counts,
			long[] strokeOrders, int[] strokeAttrs, int strokeCount, float ascender, float xHeight, float base,
			float descender, float wordspacingCoef, int filter, float[] splitPositions, float[] joinPositions,
			long hExecContext) {
		ContextState s = state(hContext);
		s.guidelines = new float[] { ascender, xHeight, base, descender };
		s.wordspacingCoef = wordspacingCoef;
		s.filter = filter;
		s.execContext = hExecContext;
		s.strokeCount = strokeCount;
		if (strokeCount == 0) {
			return 0;
		}
		StringBuilder sb = new StringBuilder(strokeCount);
		for (int k = 0; k < strokeCount; k++) {
			sb.append((char)('a' + k % 26));
		}
		long hResult = sNextResult++;
		sResults.put(hResult, sb.toString());
		return hResult;
	}

	/** The text of a result handle from recognize; null for an unknown handle. */
	public static synchronized String getResultText(long hResult) {
		return sResults.get(hResult);
	}

	public static synchronized void clearStrokes(long hContext) {
		state(hContext).strokeCount = 0;
	}

	public static synchronized void setWordspacingCoef(long hContext, float wsc) {
		state(hContext).wordspacingCoef = wsc;
	}

	public static synchronized void setHwCandidateSelection(long hContext, long[] strokeOrders, int count, String str) {
		ContextState s = state(hContext);
		long[] orders = new long[count];
		System.arraycopy(strokeOrders, 0, orders, 0, count);
		s.selectedStrokeOrders = orders;
		s.selectedText = str;
	}

	public static synchronized void setHwBlockSelection(long hContext, long[] strokeOrders, int[] counts, int candsCnt) {
		ContextState s = state(hContext);
		s.blockSelection.clear();
		int pos = 0;
		for (int i = 0; i < candsCnt; i++) {
			long[] block = new long[counts[i]];
			System.arraycopy(strokeOrders, pos, block, 0, counts[i]);
			s.blockSelection.add(block);
			pos += counts[i];
		}
	}

	public static synchronized void clearHwSelection(long hContext) {
		ContextState s = state(hContext);
		s.selectedStrokeOrders = null;
		s.selectedText = null;
		s.blockSelection.clear();
	}

	/** The stand-in's own version. */
	public static String getVersion(long hContext) {
		return "stand-in 1.0";
	}
}
