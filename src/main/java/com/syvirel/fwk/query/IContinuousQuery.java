package com.syvirel.fwk.query;

import com.syvirel.fwk.IAgent;

/**
 * A query registered on a continuously queryable, that keeps telling its listeners the updates of
 * its result while it runs.
 *
 * @param <R> the type of the continuous query elements
 * @param <U> the type of the updates
 */
public interface IContinuousQuery<R, U extends IContinuousQueryUpdate<R>> extends IAgent {

	/** @return the name under which the query is registered */
	String getName();

	void removeAllListeners();

}
