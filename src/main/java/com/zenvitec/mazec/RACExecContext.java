/*
 * Immutable holder of one execution-context handle; MazecIms makes one in onCreate.
 */
package com.zenvitec.mazec;

/**
 * Execution context of the recognition library, passed to each recognize call by its handle.
 */
public class RACExecContext {
	private final long mHandle;

	public RACExecContext(long handle) {
		mHandle = handle;
	}

	public long getHandle() {
		return mHandle;
	}
}
