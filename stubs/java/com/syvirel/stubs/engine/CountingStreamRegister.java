/*
 * Stand-in for the query engine that hosts the streaming module: the engine's register of the
 * nodes that counting streams share. Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.tech.streaming.sharing.IStreamRegister;
import com.syvirel.tech.streaming.sharing.impl.AStreamRegister;

public class CountingStreamRegister extends AStreamRegister<CountingStreamNode, CountingStream, CountingQuery> {

	private static final long serialVersionUID = 1L;

	/** The register of the engine */
	public static final CountingStreamRegister INSTANCE = new CountingStreamRegister();

	@Override
	protected String getUnderlyingQuery(CountingStreamNode node) {
		return node.getQuery();
	}

	/** The IStreamRegister plugin value "Default": the register of the engine */
	@SuppressWarnings("rawtypes")
	public static class Factory implements IFactoryValue<IStreamRegister> {

		@Override
		public Class<IStreamRegister> getPluginInterface() {
			return IStreamRegister.class;
		}

		@Override
		public String getType() {
			return INSTANCE.getType();
		}

		@Override
		public IStreamRegister create(Object... args) {
			return INSTANCE;
		}
	}

}
