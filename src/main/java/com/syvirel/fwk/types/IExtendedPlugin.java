package com.syvirel.fwk.types;

import java.util.Set;

/**
 * The values of one plugin interface, by key.
 *
 * @param <T> the plugin interface
 */
public interface IExtendedPlugin<T> {

	boolean isValid(String key);

	Set<String> keys();

	/** @return the value under the key, or null when there is none */
	IFactoryValue<T> valueOf(Object... key);

}
