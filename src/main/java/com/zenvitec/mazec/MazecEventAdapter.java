/*
 * Both callbacks have empty bodies, so a subclass that overrides one event leaves the other a
 * no-op.
 */
package com.zenvitec.mazec;

import com.zenvitec.mazec.converter.ConvertResult;

/**
 * MazecEventListener that ignores every event; override the ones you need.
 */
public class MazecEventAdapter implements MazecEventListener {
	@Override
	public void onContentsCleared(MazecIms ims) {
	}

	@Override
	public void onConvertResultUpdated(MazecIms ims, ConvertResult cnvResult) {
	}
}
