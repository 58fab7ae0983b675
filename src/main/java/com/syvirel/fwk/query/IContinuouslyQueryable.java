package com.syvirel.fwk.query;

/**
 * A source on which continuous queries are registered.
 */
public interface IContinuouslyQueryable {

	/** Stops the continuous query registered under that name and forgets it. */
	void unregisterContinuousQuery(String name);

}
