package com.syvirel.tech.streaming.sharing.impl;

import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;

/**
 * Stream identifier based on a query object.
 *
 *
 */
public class QueryStreamIdentifier implements IStreamIdentifier {

	/** Query used for computing the identifier. */
	protected final IQuery<?> query;

	/**
	 * Constructor.
	 *
	 * @param query
	 *            the query used to compute the identifier.
	 * @throws NullPointerException
	 *             if the query is <code>null</code>.
	 */
	public QueryStreamIdentifier(IQuery<?> query) {
		super();
		// A null query is rejected up front, so the null branches in hashCode and equals are never
		// taken.
		if (query == null) {
			throw new NullPointerException(
					MessageUtil.formMessage("streaming", "NPE_QUERY", new Object[0]));
		}
		this.query = query;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a non-null query the hash is 31 + query.hashCode(). Equal queries therefore map to
		// the same node key and share one node.
		result = prime * result
				+ ((query == null) ? 0 : query.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final QueryStreamIdentifier other = (QueryStreamIdentifier) obj;
		if (query == null) {
			if (other.query != null) {
				return false;
			}
		} else if (!query.equals(other.query)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "QueryStreamIdentifier [query=" + query + "]";
	}

}
