/*
 * Carries one conversion candidate as public fields: its reading, its candidate text and a word
 * type that CnvCandidatesView uses to pick the text colour.
 */
package com.zenvitec.mazec.converter;

/**
 * One conversion candidate. wordType 4 marks a correction candidate.
 */
public class MmjiWord {
	public String candidate;
	public String reading;
	public int wordType;

	public MmjiWord(String reading, String candidate, int wordType) {
		this.reading = reading;
		this.candidate = candidate;
		this.wordType = wordType;
	}
}
