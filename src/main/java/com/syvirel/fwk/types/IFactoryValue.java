package com.syvirel.fwk.types;

/**
 * A value of a plugin: a factory of the plugin's type, found under its key.
 *
 * @param <T> the type created
 */
public interface IFactoryValue<T> {

	/** @return the interface of the plugin this value belongs to */
	Class<T> getPluginInterface();

	/** @return the key of this value in its plugin */
	String getType();

	T create(Object... args);

}
