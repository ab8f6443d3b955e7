/*
 * Keeps a native result handle and reads the text from the native library on every getText call,
 * caching nothing.
 */
package com.zenvitec.mazec.recognizer;

import com.zenvitec.mazec.MazecRACLibJNI;

/**
 * A recognition result held by the native library under its handle.
 */
public class HwRecognitionResult {
	private final long mHandle;

	public HwRecognitionResult(long handle) {
		mHandle = handle;
	}

	/** The recognised text. */
	public String getText() {
		return MazecRACLibJNI.getResultText(mHandle);
	}
}
