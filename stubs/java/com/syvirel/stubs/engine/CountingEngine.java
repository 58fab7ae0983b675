/*
 * Stand-in for the query engine that hosts the streaming module: the continuously queryable on
 * which counting queries are registered. Its timer advances every registered query each period,
 * in milliseconds, set by the system property streaming.stub.periodMs (1000 by default).
 * Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.query.IContinuouslyQueryable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CountingEngine implements IContinuouslyQueryable {

	/** The engine of this JVM */
	public static final CountingEngine INSTANCE = new CountingEngine(Long.getLong("streaming.stub.periodMs", 1000));

	protected final long periodMs;

	protected final Map<String, CountingContinuousQuery> continuousQueries = new ConcurrentHashMap<>();

	protected final AtomicLong names = new AtomicLong();

	protected final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "CountingEngine-Timer");
		t.setDaemon(true);
		return t;
	});

	public CountingEngine(long periodMs) {
		this.periodMs = periodMs;
	}

	/** Starts a continuous query of the query, advanced on every tick of the timer. */
	public CountingContinuousQuery registerContinuousQuery(CountingQuery query) throws AgentException {
		CountingContinuousQuery continuousQuery = new CountingContinuousQuery("CountingQuery-" + names.incrementAndGet(), query);
		continuousQuery.start();
		continuousQueries.put(continuousQuery.getName(), continuousQuery);
		continuousQuery.ticks = timer.scheduleAtFixedRate(continuousQuery::advance, periodMs, periodMs, TimeUnit.MILLISECONDS);
		return continuousQuery;
	}

	@Override
	public void unregisterContinuousQuery(String name) {
		CountingContinuousQuery continuousQuery = continuousQueries.remove(name);
		if (continuousQuery != null) {
			continuousQuery.stop();
		}
	}

}
