package com.syvirel.tech.streaming.sharing;

import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;

/**
 * Keeps the nodes that streams share, one per stream identifier.
 *
 * @param <N> the node type
 * @param <S> the stream type
 * @param <Q> the query type of the streams
 */
public interface IStreamRegister<N extends IStreamNode<S, Q>, S extends IStream<Q>, Q extends IQuery<?>>
		extends IMonitoredComponent {

	/** Makes the stream follow the node of its identifier, created when there is none. */
	IStreamIdentifier subscribe(S stream) throws QuartetException;

	/** Takes the stream off its node, which goes when it has no stream left. */
	void unsubscribe(S stream);

}
