package com.zenvitec.mazec;

import com.zenvitec.mazec.converter.ConvertResult;

/**
 * Events MazecIms fires to its views.
 */
public interface MazecEventListener {
	/** The strokes and candidates were cleared (a candidate was committed, or the language changed). */
	public void onContentsCleared(MazecIms ims);

	/** New candidates were made from the written strokes or from the re-edited text. */
	public void onConvertResultUpdated(MazecIms ims, ConvertResult cnvResult);
}
