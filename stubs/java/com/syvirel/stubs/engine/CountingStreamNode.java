/*
 * Stand-in for the query engine that hosts the streaming module: the node that the counting
 * streams of one query share. Its synchronization registers one continuous query on the engine,
 * whose counts it hands to its streams. Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.tech.streaming.sharing.IStreamNode;
import com.syvirel.tech.streaming.sharing.IStreamOnContinuouslyQueryableIdentifier;
import com.syvirel.tech.streaming.sharing.impl.AStreamOnContinuouslyQueryableNode;

public class CountingStreamNode extends AStreamOnContinuouslyQueryableNode<CountingStream, CountingQuery, Long, CountUpdate> {

	private static final long serialVersionUID = 1L;

	public CountingStreamNode(IStreamOnContinuouslyQueryableIdentifier identifier, CountingQuery query) {
		super(identifier, query);
	}

	@Override
	protected void forceSynchronizeNode() throws QuartetException {
		CountingContinuousQuery continuousQuery = CountingEngine.INSTANCE.registerContinuousQuery(originalQuery);
		continuousQuery.addListener(this::onUpdate);
		cQueryable = CountingEngine.INSTANCE;
		cQuery = continuousQuery;
		needSynchronization.set(false);
	}

	protected void onUpdate(CountUpdate update) {
		for (CountingStream stream : followers) {
			stream.onValue(update.getValue());
		}
	}

	/** @return the count of the node's continuous query */
	public long getValue() {
		return ((CountingContinuousQuery) cQuery).getValue();
	}

	@Override
	protected void doUnregisterStream(CountingStream stream) {
		// The stream is no longer a follower, so it gets no more counts.
	}

	@Override
	public String getQuery() {
		return originalQuery.toString();
	}

	@Override
	public String getContinuousQueryName() {
		return cQuery == null ? null : cQuery.getName();
	}

	@Override
	public String[] getContextValues() {
		return new String[0];
	}

	/** The IStreamNode plugin value "Default": created with (register, identifier, stream) */
	@SuppressWarnings("rawtypes")
	public static class Factory implements IFactoryValue<IStreamNode> {

		@Override
		public Class<IStreamNode> getPluginInterface() {
			return IStreamNode.class;
		}

		@Override
		public String getType() {
			return "Default";
		}

		@Override
		public IStreamNode create(Object... args) {
			return new CountingStreamNode((IStreamOnContinuouslyQueryableIdentifier) args[1], ((CountingStream) args[2]).getQuery());
		}
	}

}
