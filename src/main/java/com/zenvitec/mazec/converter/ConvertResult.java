/*
 * Immutable pairing of one candidate array with its list type; a reader sees the candidates only
 * by asking with that same type.
 */
package com.zenvitec.mazec.converter;

/**
 * Candidates of one conversion, held under the list type they were made for: 2314 for fresh input,
 * 1324 for re-edited text. Another list type holds nothing.
 */
public class ConvertResult {
	private final int mListType;
	private final MmjiWord[] mCandidates;

	public ConvertResult(int listType, MmjiWord[] candidates) {
		mListType = listType;
		mCandidates = candidates;
	}

	public int getCount(int listType) {
		return getCandidates(listType).length;
	}

	public MmjiWord[] getCandidates(int listType) {
		// The held array itself is returned, so changes to it show in later calls; another type
		// gets a new empty array, and getCount gives 0.
		return listType == mListType ? mCandidates : new MmjiWord[0];
	}
}
