package com.syvirel.fwk.query;

/**
 * An update that a continuous query tells its listeners.
 *
 * @param <R> the type of the continuous query elements
 */
public interface IContinuousQueryUpdate<R> {

}
