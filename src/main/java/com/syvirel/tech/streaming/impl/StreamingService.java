/*
 * Keeps a concurrent map of active streams keyed by stream id and exposes create, update, view,
 * pause, resume and dispose calls on them. createStream picks a stream factory from the IStream
 * plugin registry by query type, optionally remapped, registers the new stream, then initiates it,
 * and unregisters it again if initiation fails. The other calls look up a stream by id, delegate
 * to it, log failures and rethrow them as StreamingServiceException. A nested collector listens to
 * the publisher for removed domains, batches them, and after a delay disposes every stream whose
 * publication domain was removed and not recreated meanwhile. The publisher and interval setters
 * may be called in either order, since each one wires the collector to the publisher when both
 * exist.
 */
package com.syvirel.tech.streaming.impl;

import com.qfs.logging.MessagesStreaming;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.IDomainListener;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.IStreamingService;
import com.syvirel.tech.streaming.StreamingServiceException;
import com.syvirel.tech.streaming.UnknownStreamException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jws.WebService;

/**
 * The web service contract is taken from the IStreamingService endpoint interface named here.
 */
@WebService(
		name = "StreamingService",
		targetNamespace = "http://www.syvirel.com",
		endpointInterface = "com.syvirel.tech.streaming.IStreamingService",
		serviceName = "StreamingService")
public class StreamingService implements IStreamingService {

	/** Class Logger */
	protected static final Logger logger = MessagesStreaming.getLogger();

	/** Static counter of StreamGarbageCollector instances */
	protected static final AtomicInteger streamGarbageCollectorCounter = new AtomicInteger();

	/** StreamPublisher */
	protected IStreamPublisher streamPublisher;

	/** Active streams */
	protected ConcurrentMap<String, IStream<?>> streams;

	/** Garbage collector task */
	protected StreamGarbageCollector streamGarbageCollector;

	/** Map from client stream types to actual stream types */
	protected Map<String, String> streamTypeMapping;

	/** Maximum query result size */
	protected int maxResultSize = -1;

	/**
	 * doCreateStream writes maxResultSize under this key into each new stream's properties as a
	 * string, so the default of -1 is stored as "-1".
	 */
	protected static final String GAQ_MAX_RESULT_LIMIT = "qfs.streaming.GET_AGGREGATES.resultLimit";

	/**
	 * Constructor
	 */
	public StreamingService() {
		// A concurrent map is used because remote calls and the collector thread reach it at the
		// same time; putIfAbsent and remove(key, value) keep each id bound to at most one stream.
		this.streams = new ConcurrentHashMap<String, IStream<?>>();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setStreamPublisher(IStreamPublisher streamPublisher) {
		this.streamPublisher = streamPublisher;

		// If the interval was set first, the collector already exists and is registered here;
		// otherwise setGarbageStreamInterval registers it later.
		if (null != streamGarbageCollector) {
			streamPublisher.addDomainListener(streamGarbageCollector);
		}
	}

	/**
	 * Set the garbage stream delay
	 * 
	 * @param garbageStreamInterval the delay (in milliseconds). Streams attached to removed domains are garbage
	 *            collected after this delay.
	 */
	public void setGarbageStreamInterval(int garbageStreamInterval) {
		// The previous collector is unregistered before being replaced, so only the new one reacts
		// to domain removals.
		if (null != streamGarbageCollector && null != streamPublisher) {
			streamPublisher.removeDomainListener(streamGarbageCollector);
		}

		// Each collector has its own single-thread scheduler and delay.
		this.streamGarbageCollector = new StreamGarbageCollector(garbageStreamInterval);

		if (null != streamPublisher) {
			streamPublisher.addDomainListener(streamGarbageCollector);
		}
	}

	/**
	 * Set the map from external stream types to actual stream types.
	 * 
	 * @param streamTypeMapping a map between the external stream types and the actual stream types
	 * @throws StreamingServiceException if one of the given actual stream types is unknown
	 */
	public void setStreamTypeMapping(Map<String, String> streamTypeMapping) throws StreamingServiceException {
		// A null mapping is accepted and turns remapping off. Every target type is checked against
		// the registered IStream keys before anything is stored, so a bad mapping fails here and
		// leaves the current field unchanged.
		if (streamTypeMapping != null) {
			IExtendedPlugin<?> plugin = Registry.getExtendedPlugin(IStream.class);
			for (Entry<String, String> entry : streamTypeMapping.entrySet()) {
				String streamType = entry.getValue();
				if (!plugin.isValid(streamType)) {
					throw new StreamingServiceException("streaming",
							"EXC_UNKOWN_STREAM_TYPE",
							streamType,
							plugin.keys());			
				}
			}
		}

		this.streamTypeMapping = streamTypeMapping;
	}

	/**
	 * Sets the maximum query result size.
	 * 
	 * @param maxResultSize the maximum result size (for the GET_AGGREGATE queries).
	 */
	public void setMaxResultSize(int maxResultSize) {
		// Only streams created after this call get the new limit, because it is copied into
		// properties at creation time.
		this.maxResultSize = maxResultSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public IAgent.State getState(String streamId) {
		IStream<?> stream = streams.get(streamId);
		if (stream != null) {
			return stream.getStatus();
		} else {
			// An unknown id fails directly here, with no logging or wrapping.
			throw new UnknownStreamException(streamId);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public <R> void createStream(IQuery<R> query, IStreamProperties streamProperties) throws StreamingServiceException {
		// Uses the service-wide publisher.
		createStream(query, streamProperties, this.streamPublisher);
	}

	/**
	 * Initiation of a stream.
	 * 
	 * @param query the initial query
	 * @param streamProperties stream properties
	 * @param streamPublisher the stream publisher
	 */
	public <R> void createStream(
			IQuery<R> query,
			IStreamProperties streamProperties,
			IStreamPublisher streamPublisher) {

		// The start time feeds the FINE end-of-call log, which reports elapsed milliseconds.
		long start = System.currentTimeMillis();

		// So far the streaming service has only a single stream publisher, you can override the publisher to use for
		// this stream using the optional streamPublisher field

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "STREAMING_SERVICE_BEGIN_REMOTE_CALL", query);
		}

		// Declared outside the try so the catch can unregister a stream that was stored but failed
		// to initiate.
		IStream<IQuery<R>> stream = null;
		try {
			stream = doCreateStream(query, streamProperties, streamPublisher);

			// Initiate the stream (start the initial query).
			initiateStream(stream);
		} catch (Exception e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("streaming", "EXC_CREATE_STREAM"), e);

			// A stream created but not initiated leaves the map, so its id can be used again.
			if (null != stream) {
				// remove(key, value) drops the mapping only while it still points to this stream.
				// When doCreateStream throws on a duplicate id, stream is still null here, so the
				// stream that already owns the id is left alone.
				streams.remove(stream.getId(), stream);
			}

			// StreamingServiceException passes through unchanged; any other failure is wrapped
			// under the EXC_CREATE_STREAM key.
			if (e instanceof StreamingServiceException) {
				throw (StreamingServiceException) e;
			} else {
				throw new StreamingServiceException(e, "streaming", "EXC_CREATE_STREAM");
			}
		} finally {
			// Runs on success and on failure, so every call logs its duration at FINE.
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "STREAMING_SERVICE_END_REMOTE_CALL", System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * Initiates the given stream.
	 * 
	 * @param stream the stream to initiate
	 * @throws AgentException passed along any error raised by the stream.
	 */
	protected <R> void initiateStream(IStream<IQuery<R>> stream) throws AgentException {
		// init(null) starts the initial query; an AgentException from it makes createStream roll
		// back the registration.
		stream.init(null);
	}

	/**
	 * Instantiates a new stream for the given parameters.
	 * 
	 * @param query the initial query
	 * @param streamProperties the stream properties (e.g. whether or not to enable continuous queries)
	 * @param streamPublisher the stream publisher
	 * @return the newly created stream.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected <R> IStream<IQuery<R>> doCreateStream(
			IQuery<R> query,
			IStreamProperties streamProperties,
			IStreamPublisher streamPublisher) {
		// Create a stream matching the given query type
		String type = query.getType();

		// Example: with a mapping {"X" -> "Y"}, a query of type X gets the factory for Y; types
		// missing from the mapping keep their own type.
		String overridden = (streamTypeMapping != null) ? streamTypeMapping.get(type) : null;
		if (null != overridden) {
			type = overridden;
		}

		IStream stream = null;

		IExtendedPlugin<IStream> plugin = Registry.getExtendedPlugin(IStream.class);
		// valueOf gives null for an unregistered type, which leads to the unknown-type exception
		// listing the valid keys.
		IFactoryValue<IStream> factory = plugin.valueOf(type);

		if (null != factory) {

			// When the properties are null, a new set is created and stored through a cast, so in
			// that case streamProperties must be a StreamProperties.
			Properties properties = streamProperties.getProperties();
			if (properties == null) {
				properties = new Properties();
				((StreamProperties) streamProperties).setProperties(properties);
			}
			// Overwrites any value the caller put under the same key.
			properties.put(GAQ_MAX_RESULT_LIMIT, Integer.toString(this.maxResultSize));

			stream = factory.create(query, streamProperties, streamPublisher);

			// putIfAbsent makes registration atomic: if two creations race on one id, only the
			// first is stored, and the other throws before it is ever initiated.
			IStream<?> s = streams.putIfAbsent(stream.getId(), stream);
			if (null != s) {
				throw new StreamingServiceException("streaming", "EXC_STREAM_EXISTS", stream.getId());
			}
		} else {
			throw new StreamingServiceException(
					"streaming",
					"EXC_UNKOWN_STREAM_TYPE",
					type,
					plugin.keys());
		}

		return stream;

	}

	/**
	 * Synchronized so collection runs on this service happen one at a time. Matching ids are
	 * gathered first, then disposed, which lets them be logged as a single batch.
	 */
	protected synchronized void garbageCollectStreams(Set<String> domains) {

		Iterator<Entry<String, IStream<?>>> streamsIt = streams.entrySet().iterator();
		Set<String> streamIds = new HashSet<String>();

		while (streamsIt.hasNext()) {

			Entry<String, IStream<?>> entry = streamsIt.next();

			// Matching uses each stream's publication domain from its properties.
			if (domains.contains(entry.getValue().getStreamProperties().getPublicationDomain())) {
				streamIds.add(entry.getKey());
			}

		}

		if (!streamIds.isEmpty()) {
			logger.log(Level.INFO, "INFO_GARBAGE_COLLECT_STREAMS", streamIds);
			for (String streamId : streamIds) {
				try {
					// A stream already disposed by a client in the meantime raises
					// UnknownStreamException. That error is swallowed, like stop failures, so one
					// stream cannot block the rest of the batch.
					disposeStream(streamId);
				} catch (Exception e) {
					// Nothing to do here
				}
			}

		}

	}

	/**
	 * Shuts down the current collector's scheduler immediately, dropping any pending run, then
	 * stops every stream. Streams stay in the map, and each failure is logged at FINE without
	 * ending the loop.
	 */
	public void stop() {
		if (null != streamGarbageCollector) {
			streamGarbageCollector.executor.shutdownNow();
		}
		
		for (IStream<?> s : streams.values()) {
			try {
				s.stop();
			} catch (Exception e) {
				logger.log(Level.FINE, MessageUtil.formMessage("streaming", "EXC_DISPOSE_STREAM", s.getId()), e);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <R> void updateStreamQuery(
			String streamId,
			String queryId,
			IQuery<R> query)
					throws StreamingServiceException {
		// Follows the same log, look-up and wrap pattern as the other remote calls, using the
		// EXC_UNEXPECTED key.
		long start = System.currentTimeMillis();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "STREAMING_SERVICE_BEGIN_REMOTE_CALL", streamId);
		}

		try {
			@SuppressWarnings("unchecked")
			IStream<IQuery<R>> existingStream = (IStream<IQuery<R>>) streams.get(streamId);

			if (null == existingStream) {
				throw new UnknownStreamException(streamId);
			}

			// The stream itself replaces the query registered under queryId.
			existingStream.updateQuery(queryId, query);
		} catch (Exception e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("streaming", "EXC_UNEXPECTED"), e);

			if (e instanceof StreamingServiceException) {
				throw (StreamingServiceException) e;
			} else {
				throw new StreamingServiceException(e, "streaming", "EXC_UNEXPECTED");
			}
		} finally {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "STREAMING_SERVICE_END_REMOTE_CALL", System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void disposeStream(String streamId)
			throws StreamingServiceException {
		long start = System.currentTimeMillis();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "STREAMING_SERVICE_BEGIN_REMOTE_CALL", streamId);
		}

		// Immediately remove the stream from the map,
		// To avoid further invocations during the actual disposal
		IStream<?> stream = streams.remove(streamId);
		// Because removal happens before stopping, a second concurrent dispose of the same id
		// finds nothing and fails as unknown.
		if (null == stream) {
			throw new UnknownStreamException(streamId);
		}

		try {
			stream.stop();
		} catch (Exception e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("streaming", "EXC_DISPOSE_STREAM", streamId), e);

			// An AgentException means the stream may still be running, so it is put back unless
			// the id has meanwhile been taken by a new stream; in that case it is only logged and
			// no longer tracked. Other failures leave it removed.
			if (e instanceof AgentException) {
				// The exception indicate that the stream wasn't properly stopped
				// We consider it to be alive
				IStream<?> existingStream = streams.putIfAbsent(streamId, stream);
				if (existingStream != null) {
					logger.warning("Failed to disposed stream " + stream + " and cannot keep it in the system as the id " + streamId + " was already reused");
				}
			}

			// Rethrown, or wrapped with the stream id under EXC_DISPOSE_STREAM.
			if (e instanceof StreamingServiceException) {
				throw (StreamingServiceException) e;
			} else {
				throw new StreamingServiceException(e, "streaming", "EXC_DISPOSE_STREAM", streamId);
			}
		}
		finally {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "STREAMING_SERVICE_END_REMOTE_CALL", System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IStreamEvent> getCurrentView(String streamId)
			throws StreamingServiceException {
		long start = System.currentTimeMillis();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "STREAMING_SERVICE_BEGIN_REMOTE_CALL", streamId);
		}

		try {
			IStream<?> stream = streams.get(streamId);
			if (null == stream) {
				throw new UnknownStreamException(streamId);
			}

			// Returns whatever list of events the stream reports as its current view.
			return stream.getCurrentView();
		} catch (Exception e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("streaming", "EXC_STREAM_VIEW", streamId), e);

			if (e instanceof StreamingServiceException) {
				throw (StreamingServiceException) e;
			} else {
				throw new StreamingServiceException(e, "streaming", "EXC_STREAM_VIEW", streamId);
			}

		} finally {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "STREAMING_SERVICE_END_REMOTE_CALL", System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pushCurrentView(String streamId)
			throws StreamingServiceException {
		long start = System.currentTimeMillis();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "STREAMING_SERVICE_BEGIN_REMOTE_CALL", streamId);
		}

		try {
			IStream<?> stream = streams.get(streamId);
			if (null == stream) {
				throw new UnknownStreamException(streamId);
			}

			// The stream pushes its view itself; errors share the EXC_STREAM_VIEW key with
			// getCurrentView.
			stream.pushCurrentView();
		} catch (Exception e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("streaming", "EXC_STREAM_VIEW", streamId), e);

			if (e instanceof StreamingServiceException) {
				throw (StreamingServiceException) e;
			} else {
				throw new StreamingServiceException(e, "streaming", "EXC_STREAM_VIEW", streamId);
			}

		} finally {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "STREAMING_SERVICE_END_REMOTE_CALL", System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pauseStream(String streamId)
			throws UnknownStreamException, StreamingServiceException {
		long start = System.currentTimeMillis();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "STREAMING_SERVICE_BEGIN_REMOTE_CALL", streamId);
		}

		try {
			IStream<?> stream = streams.get(streamId);
			if (null == stream) {
				throw new UnknownStreamException(streamId);
			}

			// Pausing is delegated to the stream; the stream stays registered.
			stream.pause();
		} catch (Exception e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("streaming", "EXC_PAUSE_STREAM", streamId), e);

			if (e instanceof StreamingServiceException) {
				throw (StreamingServiceException) e;
			} else {
				throw new StreamingServiceException(e, "streaming", "EXC_PAUSE_STREAM", streamId);
			}

		} finally {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "STREAMING_SERVICE_END_REMOTE_CALL", System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resumeStream(String streamId)
			throws StreamingServiceException {
		long start = System.currentTimeMillis();

		if (logger.isLoggable(Level.FINE)) {
			logger.log(Level.FINE, "STREAMING_SERVICE_BEGIN_REMOTE_CALL", streamId);
		}

		try {
			IStream<?> stream = streams.get(streamId);
			if (null == stream) {
				throw new UnknownStreamException(streamId);
			}

			// Resuming is delegated to the stream, with errors reported under EXC_RESUME_STREAM.
			stream.resume();
		} catch (Exception e) {
			logger.log(Level.WARNING, MessageUtil.formMessage("streaming", "EXC_RESUME_STREAM", streamId), e);

			if (e instanceof StreamingServiceException) {
				throw (StreamingServiceException) e;
			} else {
				throw new StreamingServiceException(e, "streaming", "EXC_RESUME_STREAM", streamId);
			}
		} finally {
			if (logger.isLoggable(Level.FINE)) {
				logger.log(Level.FINE, "STREAMING_SERVICE_END_REMOTE_CALL", System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * Registered as a domain listener on the publisher; it gathers removed domains and runs a
	 * delayed collection over them.
	 */
	protected class StreamGarbageCollector implements IDomainListener {

		/** Id */
		protected final int id = streamGarbageCollectorCounter.incrementAndGet();

		/**
		 * Delay in milliseconds between the first removal of a batch and the collection run.
		 */
		protected final int garbageCollectDelay;

		/**
		 * Ensures at most one pending run per collector at any time.
		 */
		protected final AtomicBoolean scheduled = new AtomicBoolean(false);

		/**
		 * Domains waiting for collection; the map serves as a concurrent set whose key and value
		 * are both the domain.
		 */
		protected final ConcurrentMap<String, String> domainsToCheck = new ConcurrentHashMap<String, String>();

		/**
		 * A single thread runs this collector's tasks one after another; daemon threads do not
		 * keep the JVM alive, and the counter id keeps thread names distinct.
		 */
		protected ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "StreamGarbageCollector - " + id);
				t.setDaemon(true);
				return t;
			}
		});

		/**
		 * Constructor
		 */
		public StreamGarbageCollector(int garbageCollectDelay) {
			this.garbageCollectDelay = garbageCollectDelay;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onDomainCreated(String domain) {
			// A domain recreated before the run is dropped from the pending set, so its streams
			// survive.
			domainsToCheck.remove(domain);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onDomainRemoved(String domain) {
			// Only the first removal of a pending domain triggers scheduling. Example: if A and B
			// are removed within the delay, A schedules the run, B finds the flag already set, and
			// one run collects both.
			if (null == domainsToCheck.putIfAbsent(domain, domain)) {
				schedule();
			}
		}

		protected void schedule() {
			if (scheduled.compareAndSet(false, true)) {
				// A one-shot run, timed from the first removal of the batch rather than the last.
				executor.schedule(new GarbageCollectTask(), garbageCollectDelay, TimeUnit.MILLISECONDS);
			}
		}

		protected class GarbageCollectTask implements Callable<Void> {
			@Override
			public Void call() throws Exception {
				// The flag is cleared first, so a removal arriving from now on schedules a new run
				// instead of being lost.
				scheduled.set(false);

				// Works on a snapshot: removeAll drops only the snapshot's domains, so any added
				// afterwards stay pending for the next run.
				Set<String> domainsToGC = new HashSet<String>(domainsToCheck.keySet());

				domainsToCheck.keySet().removeAll(domainsToGC);

				// Calls the outer service's synchronized method.
				garbageCollectStreams(domainsToGC);

				return null;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return a map of the currently active streams. The returned map is unmodifiable.
	 */
	@Override
	public Map<String, IStream<?>> getStreams() {
		// A read-only view of the live map, so it reflects later creations and disposals.
		return Collections.unmodifiableMap(streams);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNbStreams() {
		// Counts the streams registered at this moment, including ones stopped by stop() but not
		// disposed.
		return streams.size();
	}
}
