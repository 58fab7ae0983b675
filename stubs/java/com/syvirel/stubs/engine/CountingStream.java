/*
 * Stand-in for the query engine that hosts the streaming module: the stream of a counting query.
 * Started, it follows the node of its query in the engine's register and publishes a CountEvent
 * on each new count; paused, it keeps the count without publishing; stopped, it leaves the node.
 * Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.impl.AStream;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

import java.util.Collections;
import java.util.List;

public class CountingStream extends AStream<CountingQuery> {

	private static final long serialVersionUID = 1L;

	/** The last count of the query */
	protected volatile long value;

	public CountingStream(CountingQuery query, IStreamProperties properties, IStreamPublisher publisher) {
		super(query, properties, publisher);
		this.value = query.getStart();
	}

	@Override
	public String getType() {
		return CountingQuery.TYPE;
	}

	@Override
	public void start() throws AgentException {
		super.start();
		try {
			subscribe();
		} catch (QuartetException e) {
			status.set(State.STOPPED);
			throw new AgentException(e.getMessage(), e);
		}
	}

	@Override
	public void stop() throws AgentException {
		super.stop();
		CountingStreamRegister.INSTANCE.unsubscribe(this);
	}

	protected void subscribe() throws QuartetException {
		CountingStreamRegister.INSTANCE.subscribe(this);
		value = CountingStreamRegister.INSTANCE.findOwningNode(this).getValue();
	}

	/** Told by the node on each new count. */
	protected void onValue(long value) {
		this.value = value;
		if (getStatus() == State.STARTED) {
			publish(new CountEvent(getId(), nextId(), value));
		}
	}

	/** The view is not published, so it takes no event id. */
	@Override
	public List<IStreamEvent> getCurrentView() {
		return Collections.singletonList(new CountEvent(getId(), -1, value));
	}

	@Override
	public void pushCurrentView() {
		publish(new CountEvent(getId(), nextId(), value));
	}

	@Override
	public void updateQuery(String queryId, CountingQuery query) throws QuartetException {
		changeQuery(queryId, query);
		value = query.getStart();
		if (getStatus() != State.STOPPED) {
			CountingStreamRegister.INSTANCE.unsubscribe(this);
			subscribe();
		}
	}

	@Override
	public String getContinuousQueryName() {
		CountingStreamNode node = CountingStreamRegister.INSTANCE.findOwningNode(this);
		return node == null ? null : node.getContinuousQueryName();
	}

	@Override
	protected IStreamIdentifier doCreateIdentifier() {
		return new CountingStreamIdentifier(query);
	}

	/** The IStream plugin value of counting queries */
	@SuppressWarnings("rawtypes")
	public static class Factory implements IFactoryValue<IStream> {

		@Override
		public Class<IStream> getPluginInterface() {
			return IStream.class;
		}

		@Override
		public String getType() {
			return CountingQuery.TYPE;
		}

		@Override
		public IStream create(Object... args) {
			return new CountingStream((CountingQuery) args[0], (IStreamProperties) args[1], (IStreamPublisher) args[2]);
		}
	}

}
