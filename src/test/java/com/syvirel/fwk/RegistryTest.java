/*
 * Checks Registry lookups: creating a type with no registered implementation throws, and an
 * extended plugin answers only for keys registered under its own interface.
 */
package com.syvirel.fwk;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.tech.streaming.IStream;

import org.junit.Test;

public class RegistryTest {

	@Test(expected = QuartetRuntimeException.class)
	public void createOfATypeWithoutImplementationIsRefused() {
		Registry.create(Runnable.class);
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void pluginValuesAreFoundByKeyUnderTheirInterfaceOnly() {
		IExtendedPlugin<IStream> streams = Registry.getExtendedPlugin(IStream.class);
		assertTrue(streams.isValid("COUNTING"));
		// A key not registered for IStream is invalid, and valueOf then returns null rather than
		// throwing.
		assertTrue(!streams.isValid("Default"));
		assertNull(streams.valueOf("Default"));
	}

}
