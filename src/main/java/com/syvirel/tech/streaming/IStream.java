package com.syvirel.tech.streaming;

import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

import java.util.List;

/**
 * A stream made from a query, that publishes its events on its publication domain while started.
 *
 * @param <Q> the class of queries run by the stream
 */
public interface IStream<Q extends IQuery<?>> extends IAgent, IMonitoredComponent {

	String getId();

	IStreamProperties getStreamProperties();

	/** Gives the stream a new query. */
	void updateQuery(String queryId, Q query) throws QuartetException;

	List<IStreamEvent> getCurrentView() throws QuartetException;

	/** Publishes the current view on the stream's domain. */
	void pushCurrentView() throws QuartetException;

	/** @return the identifier under which streams share a node */
	IStreamIdentifier createIdentifier() throws QuartetException;

}
