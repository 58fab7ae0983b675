package com.syvirel.tech.streaming.impl;

import com.syvirel.tech.streaming.IIdGenerator;
import com.syvirel.tech.streaming.IdGenerationException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.jws.WebService;

/**
 * Default implementation of unique identifiers source for streaming internal
 * components. The given implementation uses an in-memory static counter per
 * key.
 *
 */
@WebService(
		name="IdGenerator",
		serviceName="IdGenerator",
		targetNamespace="http://www.syvirel.com",
		endpointInterface="com.syvirel.tech.streaming.IIdGenerator")
public class IdGenerator implements IIdGenerator {

	/**
	 * Static atomic counter by key.
	 */
	protected static final ConcurrentMap<Object, AtomicLong> idsCounter = new ConcurrentHashMap<>();

	/**
	 * Each kind of id has its own key and counter. The map is static, so the counters are shared
	 * by every instance in the JVM.
	 */
	public List<String> generateStreamIds(int count) throws IdGenerationException {
		return generateStringIds("STREAM", count);
	}

	public List<String> generateListenerIds(int count) throws IdGenerationException {
		return generateStringIds("LISTENER", count);
	}

	public List<String> generateQueryIds(int count) throws IdGenerationException {
		return generateStringIds("QUERY", count);
	}

	/**
	 * Factory for identifiers.
	 *
	 * @param key the key provided to {@link #idsCounter}, to derive ids for the same counter
	 * @param idFactory factory of value and/or buffer
	 * @param nbIds Number of identifiers to generate
	 * @param <T> the generic type of the list
     * @return A list of unique, monotonic identifiers <i>nbIds</i> long
	 */
	public static <T> List<T> generateIds(Object key, IIdFactory<T> idFactory, int nbIds) {
		// Check the argument
		if (nbIds < 0) {
			// A negative count is rejected. A count of 0 returns an empty list and leaves the
			// counter unchanged.
			throw new IndexOutOfBoundsException();
		}
		AtomicLong counter = idsCounter.get(key);
		if (counter == null) {
			// If two threads race here, putIfAbsent keeps the first counter, and the second get
			// returns that same counter to both.
			idsCounter.putIfAbsent(key, new AtomicLong(0));
			counter = idsCounter.get(key);
		}
		// Reserves a block of ids in one atomic step. For example, with the counter at 5 and nbIds
		// 3, this call gets 5, 6 and 7 and leaves the counter at 8, which gives "STREAM-5" through
		// "STREAM-7".
		long value = counter.getAndAdd(nbIds);
		List<T> ids = idFactory.createPlaceHolder(nbIds);
		for (int i = 0; i < nbIds; i++) {
			ids.add(idFactory.generateId(key, value + i));
		}
		// Checked only when assertions are enabled.
		assert (ids != null && ids.size() == nbIds);
		return ids;
	}

	/**
	 * Generates <i>nbIds</i> string identifiers of the form <code>key-index</code>.
	 */
	public static List<String> generateStringIds(Object key, int nbIds) {
		return generateIds(key, STRING_ID_FACTORY, nbIds);
	}

	//	Strategy implementations.
	// ---------------------------------------------------------------------

	/**
	 * Simple String-id strategy, works on ArrayList<String>
	 */
	final static IIdFactory<String> STRING_ID_FACTORY = new IIdFactory<String>() {
		@Override
		public String generateId(Object key, long idnum) {
			return key.toString() + "-" + idnum;
		}

		@Override
		public List<String> createPlaceHolder(int size) {
			// The size is ignored. The list must be growable, because generateIds adds each id to
			// it.
			return new ArrayList<>();
		}
	};

	/**
	 * Strategy used to define how an ID is generated.
	 *
	 * @param <T> the generic type of an identifier
	 */
	public interface IIdFactory<T> {
		/**
		 * @return a new placeholder of size 0, capacity <code>size</code>
		 * to set {@link #generateId(Object, long)} values inside.
		 */
		List<T> createPlaceHolder(int size);

		/**
		 * @param key the identifier key
		 * @param index the number to set. (use as a suffix typically)
		 * @return a new id of type {@code T}
		 */
		T generateId(Object key, long index);
	}

}
