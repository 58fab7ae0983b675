/*
 * Stand-in for the query engine that hosts the streaming module: counting streams with equal
 * queries share one continuous query. Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.tech.streaming.sharing.IStreamOnContinuouslyQueryableIdentifier;
import com.syvirel.tech.streaming.sharing.impl.QueryStreamIdentifier;

public class CountingStreamIdentifier extends QueryStreamIdentifier implements IStreamOnContinuouslyQueryableIdentifier {

	public CountingStreamIdentifier(CountingQuery query) {
		super(query);
	}

}
