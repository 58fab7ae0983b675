package com.syvirel.tech.streaming.impl;

import com.qfs.logging.MessagesStreaming;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.ZeroBoundedAtomicInteger;
import com.syvirel.tech.streaming.IBulkedEvents;
import com.syvirel.tech.streaming.ILongPollingService;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamListener;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.LongPollingServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;

/**
 * {@link ILongPollingService} implementation based on the {@link IStreamPublisher} interface.
 * <p>
 * Each listening client registers on a domain through the {@link #addListener(String, String)} method, and then
 * uses its listener ID to listen to the stream by calling {@link #listen(String)}.
 * <p>
 * A timeout period (which may be different than the maximum waiting time during a listening operation) is defined:
 * a listener that does not call {@link #listen(String)} within this period is automatically removed.
 */
@WebService(
		  name                 = "LongPollingService",
		  targetNamespace      = "http://www.streaming.example",
		  endpointInterface    = "com.syvirel.tech.streaming.ILongPollingService",
		  serviceName	       = "LongPollingService"
	)
public class LongPollingService implements ILongPollingService,IMonitoredComponent {
	
private static final Logger logger = MessagesStreaming.getLogger();
	
	protected IStreamPublisher streamPublisher;

	/**
	 * maxWaitMs is read at each poll, so a new value applies from the next listen call. timeoutMs
	 * is read each time a timeout is planned.
	 */
	protected long maxWaitMs = 10000;
	protected long timeoutMs = 10000;
	protected int timeoutPoolSize = 2;

	
	protected ScheduledExecutorService timeoutService;
	
	protected final ConcurrentMap<String, LongPollingLocalListener> listeners;
	
	public LongPollingService() {
		super();
		this.listeners = new ConcurrentHashMap<>();
		
	}
	
	
	//---------------------------------------------------------------------------------------------------
	// Service configuration setters
	//---------------------------------------------------------------------------------------------------

	public void setTimeoutPoolSize(int timeoutPoolSize) {
		this.timeoutPoolSize = timeoutPoolSize;
	}

	/**
	 * Sets the time (in milliseconds) to wait for an event in the {@link #listen(String)}
	 * method.
	 * 
	 * @param maxWaitMs maximum time for the listening thread to block waiting for the next
	 * 			stream event to arrive. Once this time is expired, the method returns null.
	 */
	public void setMaxWaitMs(long maxWaitMs) {
		this.maxWaitMs = maxWaitMs;
	}

	
	/**
	 * Sets the period of time (in milliseconds) below which the 
	 * {@link #listen(String)} method must have been called by a listener. Otherwise the 
	 * listener is automatically unregistered from the service.
	 * 
	 * @param timeoutMs The period of time (in milliseconds) below which the 
     * {@link #listen(String)} method must have been called by a listener. 
	 */
	public void setTimeoutMs(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}


	/**
	 * Sets the stream publisher ({@link IStreamPublisher}), on which this service must
	 * register local listeners for remote listeners ids. 
	 * <p>
	 * Publication of events to the registered listeners must be done on this
	 * stream publisher.
	 * 
	 * @param streamPublisher the stream publisher to register local listeners on
	 */
	public void setStreamPublisher(IStreamPublisher streamPublisher) {
		this.streamPublisher = streamPublisher;
	}


	//---------------------------------------------------------------------------------------------------
	// Service lifecycle methods
	//---------------------------------------------------------------------------------------------------
	
	/**
	 * Starts the service, creating the timeout scheduler if it does not exist yet.
	 */
	public void start() {
		if (null == timeoutService) {
			// The pool is created when there is none. A second start() without stop() keeps the
			// existing pool, and a timeoutPoolSize set afterwards has no effect on it. Daemon
			// threads keep the pool from holding the JVM open.
			timeoutService = Executors.newScheduledThreadPool(
					timeoutPoolSize,
					new ThreadFactory() {
						final AtomicInteger threadNumber = new AtomicInteger(1);
						@Override
						public Thread newThread(final Runnable r) {
							final Thread t = new Thread(
									r,
									"Pool-" + LongPollingService.class.getSimpleName() + "-Timeout-" + threadNumber.getAndIncrement());
							t.setDaemon(true);
							return t;
						}
					});
		}
		logger.log(Level.INFO,"INFO_LPS_START",new Object[] {timeoutPoolSize,maxWaitMs,timeoutMs});
	}

	/**
	 * Stops the service. Stopping the service causes the service to disconnect every listeners.
	 */
	public void stop() {
		if (null != timeoutService) {
			// Shutting down the scheduler first keeps queued timeouts from running while listeners
			// are disposed and the map is cleared. A later start() creates a new one.
			timeoutService.shutdownNow();
			timeoutService = null;
		}
		for (LongPollingLocalListener listener : listeners.values()) {
			listener.doDispose();
		}
		listeners.clear();
	}

	
	//---------------------------------------------------------------------------------------------------
	// Public service accessible listener manipulation methods
	//---------------------------------------------------------------------------------------------------

	@Override
	public void addListener(final String domain, final String listenerId) throws LongPollingServiceException {
		if (listenerId == null) {
			throw new LongPollingServiceException("streaming", "EXC_NULL_INPUT", new Object[] {"listenerId", "addListener"});
		}
		if (domain == null) {
			throw new LongPollingServiceException("streaming", "EXC_NULL_INPUT", new Object[] {"domain", "addListener"});
		}
		LongPollingLocalListener listener = listeners.get(listenerId);
		if (null == listener) {
			// Optimistic inexistence lock
			final LongPollingLocalListener newListener = new LongPollingLocalListener(listenerId);
			// putIfAbsent leaves one instance per id. Only the thread whose instance was stored
			// plans the timeout, so racing callers never schedule two.
			final LongPollingLocalListener previousListener = listeners.putIfAbsent(listenerId, newListener);
			if (null == previousListener) {
				listener = newListener;
				listener.planTimeout();
			} else {
				// Someone was faster than us, use its listener
				listener = previousListener;
			}
		}
		// This runs for both new and existing listeners. A domain this id already holds makes
		// addDomain throw.
		listener.addDomain(domain);
		if(logger.isLoggable(Level.FINEST))
		{
			logger.log(Level.FINEST, "DEBUG_ADD_LISTENER",new Object[] {listenerId, domain});
		}
	}

	@Override
	public void removeListener(final String domain, final String listenerId) throws LongPollingServiceException {
		if (listenerId == null) {
			throw new LongPollingServiceException("streaming", "EXC_NULL_INPUT", new Object[] {"listenerId", "removeListener"});
		}
		if (domain == null) {
			throw new LongPollingServiceException("streaming", "EXC_NULL_INPUT", new Object[] {"domain", "removeListener"});
		}
		LongPollingLocalListener listener = listeners.get(listenerId);
		if (null == listener) {
			throw new LongPollingServiceException("streaming", "EXC_REM_UNKNOWN_LISTENER", new Object[] {listenerId, domain});
		}
		// Removing the last domain keeps the listener registered until its timeout disposes it.
		listener.removeDomain(domain);
	}

	@Override
	public IBulkedEvents listen(final String listenerId) {
		// Integer.MAX_VALUE puts no practical limit on the number of drained entries.
		return listen(listenerId, Integer.MAX_VALUE);
	}

	public IBulkedEvents listen(final String listenerId, final int maxEvents) throws LongPollingServiceException {
		if (listenerId == null) {
			throw new LongPollingServiceException("streaming", "EXC_NULL_INPUT", new Object[] {"listenerId", "listen"});
		}
		// Timing starts before the lookup, so the logged duration covers the whole wait.
		long start = System.nanoTime();
		// Listeners map retrieval
		LongPollingLocalListener listener = listeners.get(listenerId);
		if (null == listener) {
			throw new LongPollingServiceException("streaming", "EXC_UNKOWN_LISTENER_ID", new Object[] {listenerId});
		}
		// Every exception is logged and rethrown wrapped. This includes the
		// LongPollingServiceException thrown for a disposed listener or for a maxEvents below 2.
		try {
			return listener.listen(maxEvents);
		} catch(final Exception e) {
			// Any exception is logged then re thrown
			logger.log(MessageUtil.logRecord(Level.SEVERE, e, "streaming", "EXC_lISTEN_LOG", new Object[0]));
			throw new LongPollingServiceException(e, "streaming", "EXC_lISTEN", new Object[0]);
		} finally {
			if(logger.isLoggable(Level.FINEST))
			{
				long duration = System.nanoTime()-start ;
				double elapseInMSeconds = duration / 1e6;
				logger.log(Level.FINEST, "DEBUG_lISTEN_TIME", new Object[] {listenerId, elapseInMSeconds});
			}
		}
	}
	
	/**
	 * Disposes a remote listener.
	 * @param listener the local listener to remove from the service and dispose
	 */
	protected void disposeListener(LongPollingLocalListener listener) {
		logger.log(Level.WARNING, "WARN_LISTENER_TIMEOUT", new Object[] {listener.getId(), getTimeoutMs()});
		// The listener is removed only if the map still holds this instance. If it holds another
		// instance or none, this throws before doDispose runs and leaves the map as it is.
		if(!listeners.remove(listener.getId(), listener)) {
			throw new IllegalStateException("Listener "+listener+" is no longer registered under "+listener.getId());
		}
		listener.doDispose();
	}

	

	//---------------------------------------------------------------------------------------------------
	// Private local listener class (wrapper for remote listener)
	//---------------------------------------------------------------------------------------------------
	
	/**
	 * Simple local listener that will receive events for a remote listener
	 *
	 */
	protected class LongPollingLocalListener implements IStreamListener,IMonitoredComponent {
		
		private static final long serialVersionUID = 4941743955151188478L;
		
		protected static final int MIN_LISTEN_EVENTS = 2 ;
		
		protected final String remoteListenerId;
		/**
		 * The queue is unbounded, so onEvent never blocks the publishing thread. Entries keep
		 * arrival order across all domains.
		 */
		protected final BlockingQueue<Map.Entry<String, List<IStreamEvent>>> eventsQueue;
		/**
		 * Guarded by this listener's monitor: every access is in a synchronized method.
		 */
		protected final Set<String> domains;
		protected boolean disposed;
		protected ScheduledFuture<?> timeoutFuture;

		/**
		 * Counter of the threads currently listening on this listener. Its transitions
		 * cancel and re-plan the timeout of this listener.
		 */
		protected final ZeroBoundedAtomicInteger listenersThreadsCounter;


		public LongPollingLocalListener(final String remoteListenerId) {
			super();
			this.remoteListenerId = remoteListenerId;
			this.eventsQueue = new LinkedBlockingQueue<>();
			this.domains = new HashSet<>();
			this.disposed = false;
			// Listeners threads counter creation
			this.listenersThreadsCounter = new ZeroBoundedAtomicInteger(

					// Tries to cancel the timeout.
					// The operation may fail if the scheduler has already started this timeout
					// and the executing thread is waiting for a lock or if the timeout was 
					// already cancelled.
					new Runnable() {
						@Override
						public void run() {
							// A false result means the timeout task could not be cancelled because
							// it had already started or finished.
							if(!cancelTimeout()) {
								throw new LongPollingServiceException(
										"streaming",
										"EXC_TIMEOUT",
										new Object[] {LongPollingLocalListener.this.remoteListenerId}
										);
							}
						}
					},

					// Tries to schedule a new timeout, unless this listener is disposed.
					new Runnable() {
						@Override
						public void run() {
							if(!isDisposed()) {
								planTimeout();
							}
						}
					}
					);
		}
		
		public String getId() {
			return remoteListenerId;
		}

		public synchronized void addDomain(final String domain) throws LongPollingServiceException {
			// A duplicate domain is rejected before the publisher sees it. Holding the monitor
			// keeps the set and the publisher registrations in step, and a disposed listener
			// takes no new domain.
			if (disposed) {
				throw new LongPollingServiceException("streaming", "EXC_DISPOSED", new Object[] {remoteListenerId});
			}
			if (domains.add(domain)) {
				LongPollingService.this.streamPublisher.addListener(domain, this);
			} else {
				// Listener already registered for this domain
				throw new LongPollingServiceException("streaming", "EXC_ALREADY_REG", new Object[] {remoteListenerId, domain});
			}
		}

		public synchronized void removeDomain(final String domain) throws LongPollingServiceException {
			if (domains.remove(domain)) {
				LongPollingService.this.streamPublisher.removeListener(domain, this);
			} else {
				// Listener not registered for this domain
				throw new LongPollingServiceException("streaming", "EXC_NOT_REG", new Object[] {remoteListenerId, domain});
			}
		}

		public synchronized boolean isDisposed() {
			return disposed;
		}

		public synchronized boolean isEmptyAndNotDisposed() {
			return (!disposed && domains.isEmpty());
		}

		/**
		 * Cancels the timeout of this listener.
		 * @return True if the timeout future was either null or successfully canceled,
		 * 		false otherwise (which means that the task is currently running by the scheduler).
		 */
		protected synchronized boolean cancelTimeout() {
			if(null != timeoutFuture) {
				// Passing false leaves a timeout that is already running alone. Nulling the field
				// makes the next call return true.
				final boolean b = timeoutFuture.cancel(false);
				timeoutFuture = null;
				return b;
			} else {
				return true;
			}
		}

		/**
		 * Disposes this listener, even if there are still threads waiting for an event.
		 */
		public synchronized void doDispose() {
			// Calling this again does nothing. A publisher failure on one domain does not stop the
			// others from being unregistered. The domains set is kept, so getDomains still lists
			// them.
			if (!disposed) {
				disposed = true;
				// Use disposing thread to unregister our listener
				for (String domain : domains) {
					try {
						LongPollingService.this.streamPublisher.removeListener(domain, this);
					} catch (Exception e) {
						// Ignore
					}
				}
				if (null != timeoutFuture) {
					timeoutFuture.cancel(false);
				}
				timeoutFuture = null;
			}
		}

		/**
		 * This goes through the service so the map entry is removed as well as the publisher
		 * registrations. Both the timeout task and the "dispose" monitoring operation call it.
		 */
		public void dispose() {
			disposeListener(this);
		}

		/**
		 * Cancelling first keeps at most one pending timeout per listener. timeoutService must
		 * already exist, so start() has to run before the first addListener.
		 */
		protected synchronized void planTimeout() {
			cancelTimeout();
			if (!disposed) {
				timeoutFuture = timeoutService.schedule(
						new Runnable() {
							@Override
							public void run() {
								LongPollingLocalListener.this.dispose();
							}
						},
						timeoutMs,
						TimeUnit.MILLISECONDS
						);
			}
		}

		public IBulkedEvents listen(final int maxEvents) throws LongPollingServiceException {
			// With a minimum of 2, drainTo below is always asked for at least one entry. This
			// check runs before the disposed check.
			if (maxEvents < MIN_LISTEN_EVENTS) {
				throw new LongPollingServiceException(MessageUtil.formMessage(
						"streaming",
						"ERR_LISTEN_MAX_EVENTS",
						new Object[] {MIN_LISTEN_EVENTS}
						));
			}
			if (isDisposed()) {
				throw new LongPollingServiceException("streaming", "EXC_DISPOSED", new Object[] {remoteListenerId});
			}

			// The thread counter stays raised for the whole wait below, and the finally lowers it
			// on every return or exception.
			try {
				// Registers a thread listening on this listener
				listenersThreadsCounter.incrementAndGet();

				Map.Entry<String, List<IStreamEvent>> firstEvent;
				// Waiting for an event
				try {
					firstEvent = eventsQueue.poll(maxWaitMs, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					logger.log(MessageUtil.logRecord(Level.FINE, e, "streaming", "EXC_INTERRUPTED_LISTEN", new Object[0]));
					throw new LongPollingServiceException("The listening thread was interrupted.",e);
				}
				// If there's no event, we return null (this is not an error)
				if (null == firstEvent) {
					return null;
				}
				// If this listener is disposed, we also return null
				if (isDisposed()) {
					// A listener disposed during the wait drops the entry it has just taken.
					return null;
				}

				// Lets get every element of the queue, up to (maxEvents - 1) (since we have already taken one)
				Map<String, DomainEvent> eventsToPublish = null;
				List<Map.Entry<String, List<IStreamEvent>>> drain = new ArrayList<>();
				// The total is capped at maxEvents queue entries, where each entry is one
				// published list rather than one event. With maxEvents 2, at most one more entry
				// is drained.
				eventsQueue.drainTo(drain, maxEvents - 1);

				List<IStreamEvent> tmpevts = null;
				Set<String> compressedDomains = null;

				// Drained entries are grouped by domain, and queue order is kept inside each
				// domain. Example: with a queue of A:[a1], B:[b1], A:[a2], the A:[a1] entry
				// becomes firstEvent. The loop builds B:[b1] and A:[a2], and the step after it
				// prepends a1 to give A:[a1, a2].
				for(Map.Entry<String, List<IStreamEvent>> entry : drain) {

					if(eventsToPublish == null) {
						eventsToPublish = new HashMap<String, DomainEvent>() ;

						eventsToPublish.put(entry.getKey(), new DomainEvent(entry.getKey(),entry.getValue()));
					} else {

						tmpevts = entry.getValue();
						//should not be null but ...
						if(tmpevts == null) {
							continue;
						}
						if(eventsToPublish.containsKey(entry.getKey())) {
							if((compressedDomains != null) && (compressedDomains.contains(entry.getKey()))) {
								//the list to add to can by modified directly since we are sure that this list has been copied from original ones
								// at previous steps of this merge process.
								eventsToPublish.get(entry.getKey()).getEvents().addAll(tmpevts);	
							} else {
								// The publisher's lists are never changed here. The first time a
								// domain gets a second list, both lists are copied into a new
								// ArrayList and the domain is recorded, so later merges may append
								// to that copy in place.
								if(compressedDomains == null) {
									compressedDomains = new HashSet<String>();
								}
								compressedDomains.add(entry.getKey());

								DomainEvent dse = eventsToPublish.get(entry.getKey());
								List<IStreamEvent> listToCopy = dse.getEvents();
								List<IStreamEvent> compressedList = new ArrayList<IStreamEvent>(listToCopy.size() + tmpevts.size());

								compressedList.addAll(listToCopy);
								compressedList.addAll(tmpevts);

								dse.setEvents(compressedList);
							}
						} else {
							eventsToPublish.put(entry.getKey(),new DomainEvent(entry.getKey(),tmpevts));
						}
					}
				}

				// adds the first event to the map
				if(eventsToPublish == null) {
					eventsToPublish = Collections.singletonMap(firstEvent.getKey(),new DomainEvent(firstEvent.getKey(),firstEvent.getValue()));
				} else {
					tmpevts = firstEvent.getValue();
					// When other domains were drained, a null first list is skipped. When nothing
					// was drained, it is wrapped as is.
					if(tmpevts != null) {
						if(eventsToPublish.containsKey(firstEvent.getKey())) {
							// firstEvent left the queue before every drained entry, so its list
							// goes in front of the others for the same domain.
							if((compressedDomains != null) && (compressedDomains.contains(firstEvent.getKey()))) {
								//the list to add to can by modified directly since we are sure that this list has been copied from original ones
								// at previous steps of this merge process.
								eventsToPublish.get(firstEvent.getKey()).getEvents().addAll(0,tmpevts);	
							} else {
								if(compressedDomains == null) {
									compressedDomains = new HashSet<String>();
								}
								compressedDomains.add(firstEvent.getKey());

								DomainEvent dse = eventsToPublish.get(firstEvent.getKey());
								List<IStreamEvent> listToCopy = dse.getEvents();
								List<IStreamEvent> compressedList = new ArrayList<IStreamEvent>(listToCopy.size() + tmpevts.size());

								compressedList.addAll(tmpevts);
								compressedList.addAll(listToCopy);

								dse.setEvents(compressedList);
							}
						}else{
							eventsToPublish.put(firstEvent.getKey(),new DomainEvent(firstEvent.getKey(),tmpevts));
						}
					}
				}

				//should not happen but...
				if(eventsToPublish == null) {
					return null;
				}
				// Domain order in the result follows the HashMap, not arrival order. Only the
				// order of events inside a domain is kept.
				return new BulkedEvents(new ArrayList(eventsToPublish.values()));

			} finally {
				// Unregister a thread listening on this listener
				listenersThreadsCounter.decrementAndGet();
			}
		}


		@Override
		public void onEvent(final String domain, final List<IStreamEvent> event) {
			// The entry holds the publisher's list by reference. Rejecting setValue here, and
			// copying before merging in listen, leave that list unchanged.
			eventsQueue.add(new Map.Entry<String, List<IStreamEvent>>() {
				@Override
				public String getKey() {
					return domain;
				}

				@Override
				public List<IStreamEvent> getValue() {
					return event;
				}

				@Override
				public List<IStreamEvent> setValue(List<IStreamEvent> value) {
					throw new UnsupportedOperationException("Cannot modify an enqueued (immutable) event");
				}
			});
		}
		
		//---------------------------------------------------------------------------------------------------
		// Monitoring
		//---------------------------------------------------------------------------------------------------
		
		@Override
		public List<IProperty> getAvailableAttributes() {
			return Arrays.asList(
					new Property("Remote listener id", "remoteListenerId"),
					new Property("Domains this listener listen to", "domains"),
					new Property("Is disposed ?", "isDisposed"),
					new Property("Counter of listener threads", "listenersThreadsCounter")
					);
		}
		
		
		/**
		 * @return {@link #remoteListenerId}
		 */
		public String getRemoteListenerId() {
			return remoteListenerId;
		}

		/**
		 * @return {@link #domains}
		 */
		public synchronized String getDomains() {
			return domains.toString();
		}

		/**
		 * @return {@link #disposed}
		 */
		public boolean getIsDisposed() {
			return isDisposed();
		}

		/**
		 * Returns the number of threads currently listening on this listener.
		 * @return the number of listening threads
		 */
		public int getListenersThreadsCounter() {
			return listenersThreadsCounter.get();
		}

		@Override
		public List<IOperationInfo> getAvailableOperations() {
			return Arrays.asList(
					new SimpleCallOperationInfo(
							"dispose",
							"Dispose the listener"
							)
					);
		}

		@Override
		public Map<String, IMonitoredComponent> getMonitoredChildren() {
			return null;
		}

		@Override
		public IStatistics getStatistics() {
			return null;
		}

	}


	//---------------------------------------------------------------------------------------------------
	// Monitoring
	//---------------------------------------------------------------------------------------------------

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(
				new Property("Number of listeners", "nbListeners"),
				new Property("Wait time (ms) before returning null", "maxWaitMs"),
				new Property("Timeout period (ms) before a listener has to come back", "timeoutMs"),
				new Property("Timeout pool size", "timeoutPoolSize")
				);
	}

	public int getNbListeners() {
		return listeners.size();
	}

	public long getMaxWaitMs() {
		return maxWaitMs;
	}

	public long getTimeoutMs() {
		return timeoutMs;
	}

	public int getTimeoutPoolSize() {
		return timeoutPoolSize;
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@Override
	public Map<String, IMonitoredComponent> getMonitoredChildren() {
		// This is a snapshot copy, so later listener changes do not affect the returned map.
		Map<String, IMonitoredComponent> monitoredChildren = new HashMap<String, IMonitoredComponent>();

		for(Map.Entry<String, LongPollingLocalListener> node : listeners.entrySet()) {
			monitoredChildren.put(node.getKey(), node.getValue());
		}
		return monitoredChildren;
	}

}
