package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.TreeMap;

/**
 * Finds the implementations of the framework's types and the values of its plugins. Whoever
 * supplies them declares them with {@link ServiceLoader} (META-INF/services): implementations
 * under the type they implement, plugin values under {@link IFactoryValue}.
 */
public class Registry {

	/**
	 * @return a new instance of the first implementation declared for the type
	 * @throws QuartetRuntimeException when no implementation is declared
	 */
	public static <T> T create(Class<T> type) {
		Iterator<T> implementations = ServiceLoader.load(type).iterator();
		if (!implementations.hasNext()) {
			throw new QuartetRuntimeException("No implementation of " + type.getName());
		}
		return implementations.next();
	}

	/**
	 * @return the values declared for the plugin interface, by key
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T> IExtendedPlugin<T> getExtendedPlugin(Class<T> pluginInterface) {
		final Map<String, IFactoryValue<T>> values = new TreeMap<>();
		for (IFactoryValue value : ServiceLoader.load(IFactoryValue.class)) {
			if (value.getPluginInterface() == pluginInterface) {
				values.put(value.getType(), value);
			}
		}
		return new IExtendedPlugin<T>() {
			@Override
			public boolean isValid(String key) {
				return values.containsKey(key);
			}

			@Override
			public Set<String> keys() {
				return values.keySet();
			}

			@Override
			public IFactoryValue<T> valueOf(Object... key) {
				// Keys are made of one part.
				return values.get(String.valueOf(key[0]));
			}
		};
	}

}
