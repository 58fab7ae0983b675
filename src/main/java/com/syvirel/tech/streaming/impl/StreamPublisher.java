package com.syvirel.tech.streaming.impl;

import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.tech.streaming.IDomainListener;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamListener;
import com.syvirel.tech.streaming.IStreamPublisher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * Dummy implementation of {@link IStreamPublisher} that remembers the list of {@link IStreamListener}s added. 
 * Events published on a given domain are broadcast to the interested listener(s).
 *
 * 
 */
public class StreamPublisher extends AAtomicAgent implements IStreamPublisher {

	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = -5987179419285513132L;

	/**
	 * Map of listener sets, one per domain, guarded by {@link #rwLock}.
	 */
	protected final Map<String, CopyOnWriteArraySet<IStreamListener>> streamListeners = new HashMap<String, CopyOnWriteArraySet<IStreamListener>>();

	/**
	 * Not guarded by rwLock. The copy-on-write set lets notification loops iterate while listeners
	 * are added or removed.
	 */
	protected final CopyOnWriteArraySet<IDomainListener> domainListeners = new CopyOnWriteArraySet<IDomainListener>();

	
	/**
	 * Locks
	 */
	protected ReadWriteLock rwLock = new ReentrantReadWriteLock();

	/**
	 * Constructor
	 */
	public StreamPublisher() {
		super();
	}

	@Override
	public String getType() {
		return "STREAMING";
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamPublisher#addListener(java.lang.String, com.syvirel.tech.streaming.IStreamListener)
	 */
	@Override
	public void addListener(String domain, IStreamListener streamListener) {
		boolean newDomain = false;
		// The HashMap is not thread-safe, so every structural change happens under the write lock.
		rwLock.writeLock().lock();
		try {
			CopyOnWriteArraySet<IStreamListener> listenersForDomain = streamListeners.get(domain);
			if (listenersForDomain == null) {
				// Runs under the write lock before the domain is stored. If it throws, neither the
				// domain nor the listener is added.
				onBeforeAddDomain(domain);
				listenersForDomain = new CopyOnWriteArraySet<IStreamListener>();
				streamListeners.put(domain, listenersForDomain);
				newDomain = true;
			}
			// Set semantics: adding the same listener twice has no effect.
			listenersForDomain.add(streamListener);
		} finally {
			rwLock.writeLock().unlock();
		}
		// Notified after the lock is released, so with concurrent calls a creation notice can
		// arrive after the domain has already been removed.
		if (newDomain) {
			for (IDomainListener dl: domainListeners) {
				dl.onDomainCreated(domain);	
			}
		}
	}

	/**
	 * This method is called before actually adding a new domain and is empty by default.
	 * It is meant to be overridden.
	 * @param domain added domain
	 */
	public void onBeforeAddDomain(String domain) {		
	}

	/**
	 * This method is called before removing a domain after its last listener was removed and is empty by default.
	 * It is meant to be overridden.
	 * @param domain removed domain
	 */
	public void onBeforeRemoveDomain(String domain) {
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamPublisher#removeListener(java.lang.String, com.syvirel.tech.streaming.IStreamListener)
	 */
	@Override
	public void removeListener(String domain, IStreamListener streamListener) {
		boolean domainRemoved = false;
		rwLock.writeLock().lock();
		try {
			CopyOnWriteArraySet<IStreamListener> listenersForDomain = streamListeners.get(domain);
			if (listenersForDomain != null) {
				listenersForDomain.remove(streamListener);
				if (listenersForDomain.size() == 0) {
					// The finally removes the domain even if the hook throws. The exception then
					// propagates, and domain listeners are not notified.
					try {
						onBeforeRemoveDomain(domain);
					} finally {
						streamListeners.remove(domain);
						domainRemoved = true;
					}
				}
			}
		} finally {
			rwLock.writeLock().unlock();
		}
		if (domainRemoved) {
			for (IDomainListener dl: domainListeners) {
				dl.onDomainRemoved(domain);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamPublisher#publish(java.lang.String, java.util.List)
	 */
	@Override
	public void publish(String domain, List<IStreamEvent> events) {
		// A null event list is dropped, but an empty list is still delivered.
		if (null != events) {
			CopyOnWriteArraySet<IStreamListener> listenersForDomain;
			rwLock.readLock().lock();
			try {
				// Only the lookup is locked. Iteration runs outside the lock over a snapshot, so
				// listeners added or removed meanwhile do not affect this batch.
				listenersForDomain = streamListeners.get(domain);
			} finally {
				rwLock.readLock().unlock();
			}
			if (listenersForDomain != null) {
				for (IStreamListener sl: listenersForDomain) {
					sl.onEvent(domain, events);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamPublisher#addDomainListener(com.syvirel.tech.streaming.IDomainListener)
	 */
	@Override
	public void addDomainListener(IDomainListener domainListener) {
		domainListeners.add(domainListener);
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamPublisher#removeDomainListener(com.syvirel.tech.streaming.IDomainListener)
	 */
	@Override
	public void removeDomainListener(IDomainListener domainListener) {
		domainListeners.remove(domainListener);
	}
}
