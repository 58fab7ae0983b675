package com.syvirel.tech.streaming.sharing;

import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;

/**
 * What the streams of one identifier share. A stream is pre-registered, the node synchronized,
 * then the stream registered.
 *
 * @param <S> the stream type
 * @param <Q> the query type of the streams
 */
public interface IStreamNode<S extends IStream<Q>, Q extends IQuery<?>> extends IMonitoredComponent {

	IStreamIdentifier getIdentifier();

	String getName();

	boolean contains(S stream);

	void preRegister(S stream);

	void register(S stream) throws QuartetException;

	/** @return true when the node has no stream left */
	boolean unregister(S stream);

	/** @return true when the node had no stream left and released what it holds */
	boolean unregisterNode();

	void stopAllStreams();

	void synchronizeNodeIfNecessary() throws QuartetException;

}
