package com.syvirel.tech.streaming.impl;

import com.qfs.logging.MessagesStreaming;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.AAtomicAgent;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.IFailureEvent;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;
import com.syvirel.tech.streaming.sharing.impl.QueryStreamIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract Stream providing basic services on top of which concrete stream
 * classes can build. Every single stream that has been concretely realized must
 * extend this abstract class to inherit the default implementations related to
 * monitoring methods and communicating with the publisher service.
 * 
 * @apiviz.uses com.syvirel.fwk.Registry
 * @param <Q>
 * 			the class of queries decorated by this stream
 */
public abstract class AStream<Q extends IQuery<?>> extends AAtomicAgent implements IStream<Q> {

	/** serialVersionUID */
	private static final long serialVersionUID = 5947336055009736609L;
	
	/** The reference to the publisher to use for publications of stream events */
	protected final IStreamPublisher publisher;

	/** Query that creates the stream (if any) */
	protected volatile Q query;

	/** Static properties of the stream */
	protected final IStreamProperties streamProperties;

	/**
	 * Source of identifiers for events published by the stream (failure, push,
	 * delta, ...)
	 */
	protected final AtomicLong idGenerator;

	/* LOGGER */
	private static Logger logger = MessagesStreaming.getLogger();

	/** Stores in variable up the chain the current {@link ISecurityDetails}. */
	protected final ISecurityDetails securityDetails;

	/** Id of the query that creates the stream */
	protected volatile String queryId;

	/** cached stream identifier */
	protected volatile IStreamIdentifier identifier;

	/**
	 * One unmodifiable list, built once and shared by every stream instance through
	 * getAvailableOperations.
	 */
	protected static final List<IOperationInfo> availableOperations;
	
	static {
		List<IOperationInfo> _availableOperations = new ArrayList<IOperationInfo>();
		_availableOperations.add(new SimpleCallOperationInfo("pushCurrentView", "Push the current view to stream listeners"));
		_availableOperations.add(new SimpleCallOperationInfo("pause", "Pause the stream"));
		_availableOperations.add(new SimpleCallOperationInfo("resume", "Resume the stream (when it is paused)"));
		_availableOperations.add(new SimpleCallOperationInfo("stop", "Stop the stream"));
		
		availableOperations = Collections.unmodifiableList(_availableOperations);
	}
	
	/**
	 * Constructor
	 * 
	 * @param query
	 *            the query that creates the stream (or <code>null</code> if not
	 *            any)
	 * @param properties
	 *            the properties defining the stream
	 * @param publisher
	 *            the Quartet publication service to optionally use to
	 *            publishing/broadcasting stream events
	 */
	public AStream(Q query, IStreamProperties properties, IStreamPublisher publisher) {
		// Each stream built this way gets its own counter starting at 0, so event ids are only
		// unique within the stream.
		this(query, properties, publisher, new AtomicLong(0));
	}

	/**
	 * Constructor
	 * 
	 * @param query
	 *            the query that creates the stream (or <code>null</code> if not
	 *            any)
	 * @param properties
	 *            the properties defining the stream
	 * @param publisher
	 *            the Quartet publication service to optionally use to
	 *            publishing/broadcasting stream events
	 * @param idGenerator
	 *            the source of identifiers for events published by the stream
	 */
	public AStream(Q query, IStreamProperties properties, IStreamPublisher publisher, AtomicLong idGenerator) {
		// The fields are assigned before the checks below, but any failed check throws, so
		// construction is aborted either way.
		super();

		this.query = query;
		this.streamProperties = properties;
		this.publisher = publisher;
		this.idGenerator = idGenerator;

		// Check input
		if (properties == null) {
			// streamProperties is used further down, so a null value has to be rejected before
			// that.
			throw new NullPointerException(MessageUtil.formMessage("streaming", "NPE_STREAM_PROPS"));
		}
		if (properties.getStreamId() == null) {
			// Cannot be initialized by default
			throw new NullPointerException(MessageUtil.formMessage("streaming", "NPE_STREAM_ID"));
		}
		if (properties.getQueryId() == null) {
			// Cannot be initialized by default
			throw new NullPointerException(MessageUtil.formMessage("streaming", "NPE_QUERY_ID"));
		}
		if (properties.getPublicationDomain() == null) {
			// Cannot be initialized by default
			throw new NullPointerException(MessageUtil.formMessage("streaming", "NPE_STREAM_DOMAIN"));
		}
		// The guard avoids building the argument array when FINEST is off.
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "DEBUG_STREAM_CREATION", new Object[] {this, properties, query});
		}
		// Initialize member fields
		this.queryId = streamProperties.getQueryId();
		// The security details are captured once, on the thread that builds the stream. They stay
		// null when no facade can be created, and getUserName then returns null.
		ISecurityDetails securityDetails = null;
		try {
			// Only QuartetRuntimeException is caught. Any other exception still leaves
			// construction, after the finally block has assigned the field.
			securityDetails = Registry.create(ISecurityFacade.class).snapshotSecurityDetails();
		} catch (QuartetRuntimeException e) {
			logger.fine("We were unable to find a security facade. This behavior is expected in tests for instance. Exception message: " + e.getMessage());
		} finally {
			this.securityDetails = securityDetails;
		}
	}

	@Override
	public void init(Properties properties) throws AgentException {
		super.init(properties);

		// Any state other than PAUSED or STARTED leaves the stream unstarted.
		switch (streamProperties.getInitialState()) {
		case PAUSED:
			pauseAfterInit();
			break;
		case STARTED:
			start();
			break;
		default: // Nothing to do if initial state set as stopped
			break;
		}
	}

	/**
	 * The first id is 0. This shares one sequence with the ids given to failure events.
	 */
	protected long nextId() {
		return idGenerator.getAndIncrement();
	}

	protected void pauseAfterInit() throws AgentException {
		// A paused initial state is reached by starting the stream and then pausing it, so
		// whatever start does still happens.
		start();
		pause();
	}

	/**
	 * Return the query that creates this stream (or <code>null</code> if not
	 * any).
	 *
	 * @return the query that creates this stream
	 */
	public Q getQuery() {
		return query;
	}

	public String getQueryId() {
		return queryId;
	}

	/**
	 * Return the reference to the Quartet publication service to optionally use
	 * for publications of stream events.
	 * 
	 * @return the reference to the Quartet publication service to optionally
	 *         use for publications of stream events
	 */
	public IStreamPublisher getPublisher() {
		return publisher;
	}

	@Override
	public String getId() {
		return streamProperties.getStreamId();
	}

	@Override
	public IStreamProperties getStreamProperties() {
		return streamProperties;
	}

	/**
	 * Change the query assigned to an existing stream and returns the previous query.
	 * 
	 * @param queryId the new query id
	 * @param query the new query
	 * @return the previous query
	 */
	protected Q changeQuery(String queryId, Q query) {
		// streamProperties must be a StreamProperties, or the cast below throws after query and
		// queryId have already been replaced.
		Q oldQuery = this.query;
		this.query = query;
		this.queryId = queryId;
		((StreamProperties) streamProperties).setQueryId(queryId);
		return oldQuery;
	}

	/**
	 * Publish a set of events. Publishing is handled by IStreamPublisher
	 * service, publication domain uses static properties of the stream to
	 * reference the right event handlers and listeners. The IEventDispatcher
	 * has to exist for the stream to publish events to the publisher service.
	 * Otherwise, the event publication is not handled.
	 * 
	 * @param events
	 *            the events to publish
	 */
	protected void publish(List<IStreamEvent> events) {
		// With no publisher, events are dropped without notice.
		if (publisher != null) {
			// Null events still go to the publisher; only the logging skips them.
			if (logger.isLoggable(Level.FINEST) && events != null) {
				for (IStreamEvent evt : events) {
					logger.log(Level.FINEST, "DEBUG_STREAM_PUBLISH", new Object[] {this, evt});
				}
			}
			publisher.publish(streamProperties.getPublicationDomain(), events);
		}
	}

	/**
	 * Publish a single event. Publishing is handled by IStreamPublisher
	 * service, publication domain uses static properties of the stream to
	 * reference the right event handlers and listeners. The IEventDispatcher
	 * has to exist for the stream to publish events to the publisher service.
	 * Otherwise, the event publication is not handled.
	 * 
	 * @param event
	 *            the event to publish (ignored if <code>null</code>)
	 */
	protected void publish(IStreamEvent event) {
		// A null event publishes nothing, not even an empty list.
		if (event != null) {
			publish(Collections.singletonList(event));
		}
	}

	@Override
	public IStreamIdentifier createIdentifier() throws QuartetException {
		// Creating an identifier also caches it in this stream as a side effect.
		IStreamIdentifier queryStreamIdentifier = doCreateIdentifier();
		setStreamIdentifier(queryStreamIdentifier);
		return queryStreamIdentifier;
	}

	/**
	 * Delegated identifier creation (per-stream implementation)
	 * @return the underlying stream identifier
	 */
	protected IStreamIdentifier doCreateIdentifier() {
		// Built from the current query, which may be null.
		return new QueryStreamIdentifier(query);
	}

	/**
	 * Provided for subclasses.
	 * @param queryStreamIdentifier the stream identifier to use for this {@link IStream} & listeners matching.
	 */
	protected void setStreamIdentifier(IStreamIdentifier queryStreamIdentifier) {
		this.identifier = queryStreamIdentifier;
	}


	public List<IProperty> getAvailableAttributes() {
		// A new fixed-size list is built on every call.
		return Arrays.asList(
				new IProperty[] {
						new Property("Continuous query name", "continuousQueryName"),
						new Property("Id", "streamId"),
						new Property("Publication Domain", "publicationDomain"),
						new Property("State (Initial)", "initialState"),
						new Property("State (Current)", "status"),
						new Property("Do Push Data ?", "pushData"),
						new Property("Stream Type", "type"),
						new Property("Stream Custom Properties", "customProperties"),
						new Property("User Name", "userName")});
	}

	public String getUserName() {
		return securityDetails != null ? securityDetails.getUserName() : null;
	}

	public abstract String getContinuousQueryName();
	
	public String getStreamId() {
		return getStreamProperties().getStreamId();
	}
	
	public String getPublicationDomain() {
		return getStreamProperties().getPublicationDomain();
	}
	
	public String getInitialState() {
		// Throws NullPointerException if the properties have no initial state.
		return getStreamProperties().getInitialState().toString();
	}
	
	public boolean getPushData() {
		return getStreamProperties().getPushData();
	}	

	/**
	 * Each entry becomes "key=value", for example {a=1, b=2} gives ["a=1", "b=2"], in the map's
	 * iteration order. The result is null when there are no custom properties.
	 */
	public String[] getCustomProperties() {
		if (streamProperties.getProperties() != null) {
			String[] customProperties = new String[streamProperties.getProperties().size()];
			int i = 0;
			for (Map.Entry<Object, Object> entry: streamProperties.getProperties().entrySet()) {
				customProperties[i++] = entry.getKey() + "=" + entry.getValue();
			}
			return customProperties;
		}
		return null;
	}

	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	public IStatistics getStatistics() {
		return null;
	}

	public Map<String, IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	/**
	 * Converts an exception to a {@link FailureEvent}.
	 * @param streamId The id of the stream that raised the error.
	 * @param exception The exception to convert.
	 * @return The failure event.
	 */
	protected IFailureEvent convertExceptionInFailureEvent(String streamId,
			Throwable exception) {
		// Takes its stamp from the same counter as nextId, so failure events and other events
		// never share an id within one generator.
		long stamp = idGenerator.getAndIncrement();
		return FailureEvent.createFromThrowable(streamId, stamp,
				exception);
	}

	@Override
	public String toString() {
		return "Stream{"
				+ "type=" + getType()
				+ ", id=" + getId()
				+ ", domain=" + getPublicationDomain()
				+ "}";
	}

}
