package com.syvirel.tech.streaming.sharing.impl;

import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IContinuouslyQueryable;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.sharing.IStreamOnContinuouslyQueryableIdentifier;
import com.syvirel.tech.streaming.sharing.IStreamOnContinuouslyQueryableNode;

/**
 * Abstract {@link IStreamOnContinuouslyQueryableNode}.
 *
 *
 * @param <S> the stream type managed by the continuous queryable node
 * @param <Q> the query used for the related stream type
 * @param <R> the continuousquery elements type
 * @param <U> the continuous query update
 *
 */
public abstract class AStreamOnContinuouslyQueryableNode<
	S extends IStream<Q>,
	Q extends IQuery<?>,
	R,
	U extends IContinuousQueryUpdate<R>>
extends AStreamNode<S,Q> implements IStreamOnContinuouslyQueryableNode<S,Q,R,U> {

	/**
	 * Serial Version UID.
	 */
	private static final long serialVersionUID = 494008367211573795L;

	/** Underlying continuous query if there is one. */
	protected IContinuousQuery<R, U> cQuery;

	/** Underlying continuously queryable if there is one. */
	protected IContinuouslyQueryable cQueryable;

	/** Identifier. */
	protected final IStreamOnContinuouslyQueryableIdentifier cIdentifier;

	/**
	 * Constructor.
	 *
	 * @param cIdentifier
	 *            the stream identifier.
	 * @param originalQuery
	 *            the underlying query.
	 */
	public AStreamOnContinuouslyQueryableNode(IStreamOnContinuouslyQueryableIdentifier cIdentifier, Q originalQuery) {
		super(cIdentifier, originalQuery);
		this.cIdentifier = cIdentifier;
	}

	@Override
	public synchronized boolean unregisterNode() {
		if (super.unregisterNode()) {
			// Stop the registered continuous query (and remove the listeners)
			if (cQuery != null && cQueryable != null) {
				// Remove all the listeners
				cQuery.removeAllListeners();
				// We stop the continuous query
				cQueryable.unregisterContinuousQuery(cQuery.getName());
				// Clearing the reference means this cleanup runs only once. needSynchronization()
				// then falls back to the flag.
				cQuery = null;
			}
			return true;
		}
		return false;
	}

	public IContinuousQuery<R, U> getRegisteredContinuousQuery() {
		return cQuery;
	}

	@Override
	protected boolean needSynchronization() {
		// A stopped continuous query forces a new synchronization even when the flag is already
		// false.
		if (cQuery != null && cQuery.getStatus() == IAgent.State.STOPPED) {
			return true;
		}
		return super.needSynchronization();
	}

}
