/*
 * A snapshot of the IME settings: each instance reads the default preferences once, in its
 * constructor, so a changed setting shows only in instances made afterwards.
 */
package com.zenvitec.mazec;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The IME's settings, read from the default SharedPreferences when created.
 */
public class MazecPreferences {
	/** Word spacing coefficient for Latin languages (MazecConfig.PREF_KEY_WORDSPACING_COEF). */
	public float wordspacingCoef;

	public MazecPreferences(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// 1.0 is used when the key has never been saved.
		wordspacingCoef = pref.getFloat(MazecConfig.PREF_KEY_WORDSPACING_COEF, 1.0f);
	}
}
