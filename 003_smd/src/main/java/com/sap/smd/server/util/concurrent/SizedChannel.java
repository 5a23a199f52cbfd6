package com.sap.smd.server.util.concurrent;

import EDU.oswego.cs.dl.util.concurrent.BoundedBuffer;

/**
 * A bounded channel that tells its capacity and how many elements it holds.
 */
public class SizedChannel extends BoundedBuffer {

	public SizedChannel(int capacity) {
		super(capacity);
	}
}
