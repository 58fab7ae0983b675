/*
 * Stand-in for the query engine that hosts the streaming module: a continuous counting query,
 * advanced by the engine's timer. Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.query.IContinuousQuery;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class CountingContinuousQuery extends AAtomicAgent implements IContinuousQuery<Long, CountUpdate> {

	private static final long serialVersionUID = 1L;

	protected final String name;

	protected final CountingQuery query;

	/** The count, from the query's start */
	protected final AtomicLong value;

	protected final List<Consumer<CountUpdate>> listeners = new CopyOnWriteArrayList<>();

	/** The engine's timer task that advances this query */
	protected volatile ScheduledFuture<?> ticks;

	public CountingContinuousQuery(String name, CountingQuery query) {
		this.name = name;
		this.query = query;
		this.value = new AtomicLong(query.getStart());
	}

	@Override
	public String getType() {
		return CountingQuery.TYPE;
	}

	@Override
	public String getName() {
		return name;
	}

	public long getValue() {
		return value.get();
	}

	public void addListener(Consumer<CountUpdate> listener) {
		listeners.add(listener);
	}

	@Override
	public void removeAllListeners() {
		listeners.clear();
	}

	/** Counts one step and tells the listeners, while the query runs. */
	protected void advance() {
		if (getStatus() == State.STARTED) {
			CountUpdate update = new CountUpdate(value.addAndGet(query.getStep()));
			for (Consumer<CountUpdate> listener : listeners) {
				listener.accept(update);
			}
		}
	}

	@Override
	public void stop() {
		status.set(State.STOPPED);
		if (ticks != null) {
			ticks.cancel(false);
		}
	}

}
