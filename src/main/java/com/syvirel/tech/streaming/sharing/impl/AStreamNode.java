package com.syvirel.tech.streaming.sharing.impl;

import com.qfs.logging.MessagesStreaming;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;
import com.syvirel.tech.streaming.sharing.IStreamNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract {@link IStreamNode} implementation.
 *
 *
 * @param <S>
 *            the stream type managed by the stream node.
 * @param <Q>
 *            the query type associated with the stream type
 */
public abstract class AStreamNode<S extends IStream<Q>, Q extends IQuery<?>> implements IStreamNode<S, Q> {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = -3205304120733859308L;

    /**
     * Logger.
     */
    public static final Logger logger = MessagesStreaming.getLogger();

    /** Stream Identifier. */
    protected final IStreamIdentifier identifier;

    /** Children that are monitored components. */
    protected final Map<String, S> monitoredChildren = new HashMap<>();

    /** Internal counter to generate node names. */
    protected static final AtomicLong NODE_ID_GENERATOR = new AtomicLong();

    /** The node name generated from {@link #NODE_ID_GENERATOR}. */
    protected String name;

    /** List of available operations. */
    protected static final List<IOperationInfo> availableOperations;

    /** The underlying query. */
    protected final Q originalQuery;

    /**
     * By default every stream node object needs synchronization at the creation time.
     */
    protected final AtomicBoolean needSynchronization = new AtomicBoolean(true);

    /**
     * Constructor.
     *
     * @param identifier
     *            the stream identifier.
     * @param originalQuery
     *            the underlying query.
     */
    public AStreamNode(IStreamIdentifier identifier, Q originalQuery) {
        super();
        this.identifier = identifier;
        this.originalQuery = originalQuery;
        // The counter is static and shared by every node, so each instance gets a distinct name.
        name = createNodeName();
    }

    /**
     * @return a new name for the stream node.
     */
    protected static String createNodeName() {
        // incrementAndGet comes before the read, so the first node is named "StreamNode-1".
        return "StreamNode-" + NODE_ID_GENERATOR.incrementAndGet();
    }

    /** Streams about to follow this stream node. */
    protected final List<S> aboutToFollow = new CopyOnWriteArrayList<>();

    /** Streams listening to this stream node. */
    protected final List<S> followers = new CopyOnWriteArrayList<>();

    static {
        // Creating the available operations list
        final List<IOperationInfo> operations = new ArrayList<>();
        operations.add(new SimpleCallOperationInfo("stopAllStreams", "Stop all streams"));
        availableOperations = Collections.unmodifiableList(operations);
    }

    @Override
    public IStreamIdentifier getIdentifier() {
        return identifier;
    }

    @Override
    public boolean contains(S stream) {
        return followers.contains(stream);
    }

    @Override
    public synchronized void register(S stream) throws QuartetException {
        // A stream is supposed to be added only once to a listeners list
        if (aboutToFollow.remove(stream)) {
            // We register the streams in the followers list as it is an active
            // stream container
            followers.add(stream);

            // Track it as a monitored child
            monitoredChildren.put(stream.getId(), stream);
        } else {
            // A stream must go through preRegister first. Otherwise it is neither followed nor
            // monitored, and only a warning is logged.
            logger.log(Level.WARNING, "ERR_REG_UNPREPARED");
        }
    }

    @Override
    public void preRegister(S stream) {
        // This is not synchronized. The CopyOnWriteArrayList accepts concurrent adds, and the
        // register callers take the lock.
        aboutToFollow.add(stream);
    }

    @Override
    public synchronized boolean unregister(S stream) {
        if (followers.remove(stream)) {
            // The subclass hook runs only for active followers. A stream that was only
            // pre-registered is just dropped from aboutToFollow.
            doUnregisterStream(stream);
        } else {
            aboutToFollow.remove(stream);
        }

        // Monitored components are removed from the monitored children.
        if (stream instanceof IMonitoredComponent) {
            monitoredChildren.remove(stream.getId());
        }

        // true when the node has no stream left and may itself be unregistered
        return followers.isEmpty() && aboutToFollow.isEmpty();
    }

    /**
     * Called inside {@link #unregister(IStream)} once the stream has been removed from {@link #followers}.
     *
     * @param stream
     *            Stream to unregister.
     */
    protected abstract void doUnregisterStream(S stream);

    @Override
    public synchronized boolean unregisterNode() {
        // This only reports whether the node is empty. Subclasses release their resources when it
        // returns true.
        return followers.isEmpty() && aboutToFollow.isEmpty();
    }

    @Override
    public void stopAllStreams() {
        // Stop all streams listening to this stream node and log an error
        // message if an exception is thrown
        for (final S stream : followers) {
            try {
                // The loop runs over a copy-on-write snapshot. A stream that fails to stop is
                // logged, and the remaining streams are still stopped.
                stream.stop();
            } catch (AgentException e) {
                logger.log(Level.WARNING, "EXC_STOP_STREAM", e);
            }
        }
    }


    /**
     * Returns true if a synchronization of the stream node is necessary.
     */
    protected boolean needSynchronization() {
        return needSynchronization.get();
    }

    @Override
    public void synchronizeNodeIfNecessary() throws QuartetException {
        // The first check skips the lock once no synchronization is needed.
        if (needSynchronization()) {

            // The second check runs under the monitor, so threads that waited here do not
            // synchronize the node again.
            synchronized (this) {
                // We are now in sync context, which means that the previous sync operation is over.
                // Therefore we need to recheck the synchronization status.
                if (needSynchronization()) {
                    // Now we can finally synchronize.
                    forceSynchronizeNode();
                }
            }
        }
    }

    /**
     * Called while holding this node's monitor, and only when needSynchronization() returned true.
     */
    protected abstract void forceSynchronizeNode() throws QuartetException;

    // ------------------------------------------
    // Monitoring
    // ------------------------------------------

    public List<IProperty> getAvailableAttributes() {
        // Each second argument matches a getter of this class or a subclass, e.g. "followers" and
        // getFollowers(). Renaming a getter needs the same change here.
        return Arrays.asList(new Property("Identifier", "nodeIdentifier"),
                new Property("Continuous query", "query"),
                new Property("Continuous query - Context values", "contextValues"),
                new Property("Continuous query - Name", "continuousQueryName"),
                new Property("Streams about to follow this stream node", "aboutToFollow"),
                new Property("Streams listening to this stream node", "followers"));
    }

    public String getNodeIdentifier() {
        return identifier.toString();
    }

    /**
     * @return a list of {@link IStream#getId()} of the streams about to follow this node (see also
     *         {@link #register(IStream)}).
     */
    public List<String> getAboutToFollow() {
        // This returns a new list of ids. Iterating the copy-on-write list stays valid while
        // streams are added or removed.
        List<String> res = new ArrayList<>(aboutToFollow.size());
        for (final S stream : aboutToFollow) {
            res.add(stream.getId());
        }
        return res;
    }

    /**
     * @return a list of {@link IStream#getId()} of the streams following this node. (see also {@link #unregister(IStream)}).
     */
    public List<String> getFollowers() {
        List<String> res = new ArrayList<>(followers.size());
        for (final S stream : followers) {
            res.add(stream.getId());
        }
        return res;
    }

    /**
     * Returns the query string.
     *
     * @return The query string.
     */
    public abstract String getQuery();

    /**
     * @return the registered continuous query name.
     */
    public abstract String getContinuousQueryName();

    /**
     * Returns the registered continuous query string array context values.
     *
     * @return Returns the registered continuous query string array context values.
     */
    public abstract String[] getContextValues();

    public List<IOperationInfo> getAvailableOperations() {
        // The same unmodifiable list is shared by every node.
        return availableOperations;
    }

    public synchronized Map<String, S> getMonitoredChildren() {
        // This returns the live HashMap, not a copy. register and unregister change it while
        // holding this node's monitor.
        return monitoredChildren;
    }

    public IStatistics getStatistics() {
        return null;
    }

    // ------------------------------------------
    // Naming support
    // ------------------------------------------

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[identifier: " + identifier + ']';
    }

}
