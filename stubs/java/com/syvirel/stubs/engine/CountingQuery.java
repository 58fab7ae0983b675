/*
 * Stand-in for the query engine that hosts the streaming module: a query that counts from a start
 * by a step. Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.fwk.query.IQuery;

public class CountingQuery implements IQuery<Long> {

	/** The stream type and query type of counting queries */
	public static final String TYPE = "COUNTING";

	protected long start;

	protected long step;

	public CountingQuery() {
	}

	public CountingQuery(long start, long step) {
		this.start = start;
		this.step = step;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getStep() {
		return step;
	}

	public void setStep(long step) {
		this.step = step;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(start) * 31 + Long.hashCode(step);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CountingQuery && ((CountingQuery) obj).start == start && ((CountingQuery) obj).step == step;
	}

	@Override
	public String toString() {
		return "CountingQuery[start=" + start + ", step=" + step + "]";
	}

}
