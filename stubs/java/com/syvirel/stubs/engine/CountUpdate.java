/*
 * Stand-in for the query engine that hosts the streaming module: the new count a continuous
 * counting query tells its listeners. Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.fwk.query.IContinuousQueryUpdate;

public class CountUpdate implements IContinuousQueryUpdate<Long> {

	protected final long value;

	public CountUpdate(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

}
