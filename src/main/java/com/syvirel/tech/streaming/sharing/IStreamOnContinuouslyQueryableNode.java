package com.syvirel.tech.streaming.sharing;

import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;

/**
 * A node whose streams share one continuous query.
 *
 * @param <S> the stream type
 * @param <Q> the query type of the streams
 * @param <R> the continuous query elements type
 * @param <U> the continuous query update type
 */
public interface IStreamOnContinuouslyQueryableNode<S extends IStream<Q>, Q extends IQuery<?>, R, U extends IContinuousQueryUpdate<R>>
		extends IStreamNode<S, Q> {

}
