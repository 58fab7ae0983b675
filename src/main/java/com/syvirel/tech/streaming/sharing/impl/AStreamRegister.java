package com.syvirel.tech.streaming.sharing.impl;

import com.qfs.logging.MessagesStreaming;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.QuartetException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.OperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.tech.streaming.IStream;
import com.syvirel.tech.streaming.StreamingServiceException;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;
import com.syvirel.tech.streaming.sharing.IStreamNode;
import com.syvirel.tech.streaming.sharing.IStreamRegister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract {@link IStreamRegister} implementation.
 *
 *
 * @param <N>
 *            the type of stream node managed by the register.
 * @param <S>
 *            the stream type managed by the register.
 * @param <Q>
 *            the query type used by the stream type.
 */
public abstract class AStreamRegister<N extends IStreamNode<S, Q>, S extends IStream<Q>, Q extends IQuery<?>>
        implements IStreamRegister<N, S, Q> {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 346009396097849370L;

    /**
     * Logger.
     */
    public static final Logger logger = MessagesStreaming.getLogger();

    /** Map of all stream nodes managed by the register. */
    protected final ConcurrentMap<IStreamIdentifier, N> streamNodes = new ConcurrentHashMap<>();

    /** Lock to guarantee subscriptions consistency. */
    protected final Lock subscriptionLock = new ReentrantLock();

    /** The actions supported by the Mbean. */
    protected static final List<IOperationInfo> availableOperations;

    static {
        // Creating the available operations list
        final List<IOperationInfo> operations = new ArrayList<>();
        operations.add(new SimpleCallOperationInfo("stopAllNodes", "Stop all nodes"));
        operations.add(new OperationInfo("queryPrinter", "Print queries", new String[] {}, new Class[] {},
                String.class));
        availableOperations = Collections.unmodifiableList(operations);
    }

    public String getType() {
        return "Default";
    }

    /**
     * This is a linear scan over all nodes. contains() only checks followers, so a stream that is
     * only pre-registered yields null.
     */
    public N findOwningNode(S stream) {
        // Iterates on all stream nodes to find the one which owns the given
        // stream. This could be overridden if a more appropriate search is
        // available (for instance, with indexes).
        for (final Map.Entry<IStreamIdentifier, N> nodeEntry : streamNodes.entrySet()) {
            // If the node contains the given stream then is the owning node.
            // We return it. Otherwise continue the search.
            if (nodeEntry.getValue().contains(stream)) {
                return nodeEntry.getValue();
            }
        }
        return null;
    }

    public void unsubscribe(S stream) {
        final N node = findOwningNode(stream);
        // A null node, for a stream that is not followed, makes this a no-op.
        doUnsubscribe(node, stream);
    }

    protected void doUnsubscribe(N node, S stream) {
        // Stop listening it
        if (node != null && node.unregister(stream)) {
            subscriptionLock.lock();
            try {
                // A concurrent subscribe may have pre-registered a stream since the check above.
                // In that case the node is kept.
                if (node.unregisterNode()) {
                    streamNodes.remove(node.getIdentifier());
                }
            } finally {
                subscriptionLock.unlock();
            }
        }
    }

    public void unregister(final IStreamNode<S, Q> mdxStreamNode) {
        // This holds the node's monitor, so the removal cannot interleave with the node's
        // synchronized register, unregister or synchronization.
        synchronized (mdxStreamNode) {
            streamNodes.remove(mdxStreamNode.getIdentifier());
        }
    }

    public IStreamIdentifier subscribe(S stream) throws QuartetException {
        N node = findOwningNode(stream);
        if (node != null) {
            // A stream follows at most one node. Resubscribing first detaches it from its current
            // node, which goes too if it has no stream left.
            logger.log(Level.WARNING, "INFO_AUTO_UNSUB");
            doUnsubscribe(node, stream);
        }
        final IStreamIdentifier identifier = stream.createIdentifier();
        // The assertions here only run when the JVM is started with -ea.
        assert (identifier != null);

        // Prepare the stream node: the stream is pre-registered first so that
        // the node is not removed before the stream is effectively registered.
        subscriptionLock.lock();
        try {
        	if(logger.isLoggable(Level.FINE)) {
        		logger.log(Level.FINE, "INFO_SUB", new Object[] {String.valueOf(stream), this});
        	}
            node = streamNodes.get(identifier);
            if (node == null) {
                node = makeNewNode(identifier, stream);
                assert (node != null);
                // putIfAbsent keeps any node already mapped; the new node is then discarded and
                // the mapped one used.
                if (streamNodes.putIfAbsent(identifier, node) != null) {
                    node = streamNodes.get(identifier);
                }
            }
            // Pre-registering while the lock is held keeps doUnsubscribe from removing this node
            // before register() runs.
            node.preRegister(stream);
        } finally {
            // We want to invoke synchronizeNodeIfNecessary() and register() outside of this locked section
            subscriptionLock.unlock();
        }
        try {
            // Synchronization runs outside the lock, so a slow node does not block subscriptions
            // to other nodes.
            node.synchronizeNodeIfNecessary();
        } catch (QuartetException e) {
            // On failure the pending stream is removed, and the node too if it is now empty,
            // before the exception propagates.
            doUnsubscribe(node, stream);
            throw e;
        }
        node.register(stream);
        return identifier;
    }

    /**
     * Create a new node for the specified identifier.
     *
     * @param identifier
     *            a stream identifier.
     * @param stream
     *            the stream.
     * @return a new stream node.
     */
    protected N makeNewNode(IStreamIdentifier identifier, S stream) throws StreamingServiceException {
        IExtendedPlugin<IStreamNode> plugin = Registry.getExtendedPlugin(IStreamNode.class);
        // The plugin key is getType(), which is "Default" unless overridden. The factory receives
        // (register, identifier, stream).
        IFactoryValue<IStreamNode> factory = plugin.valueOf(new Object[] { getType() });

        if (null == factory) {
            throw new StreamingServiceException("streaming", "EXC_UNKOWN_STREAM_NODE_TYPE",
                    new Object[] { getType(), plugin.keys() });
        }

        return (N) factory.create(new Object[] { this, identifier, stream });
    }

    /**
     * Stop all streams of all nodes within the register.
     */
    public void stopAllNodes() {
        for (final Map.Entry<IStreamIdentifier, N> node : streamNodes.entrySet()) {
            node.getValue().stopAllStreams();
        }
    }

    public void forceClear() {
        for (final Map.Entry<IStreamIdentifier, N> node : streamNodes.entrySet()) {
            node.getValue().stopAllStreams();
            // ConcurrentHashMap iteration tolerates removal of the current entry.
            streamNodes.remove(node.getKey());
        }
    }

    public boolean isEmpty() {
        return streamNodes.isEmpty();
    }

    // MONITORING

    public List<IProperty> getAvailableAttributes() {
        return Arrays.asList(new Property("Node Type", "type"),
                new Property("Number of Nodes", "nbStreamNodes"));

    }


    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    /**
     * Method to expose queries registered in the engine.
     *
     * @return A String which prints registered queries.
     */
    public String queryPrinter() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getType()).append(" queries:\n");
        getRegisteredQueries(sb);
        return sb.toString();
    }

    /**
     * @return the number of nodes within the register.
     */
    public int getNbStreamNodes() {
        return streamNodes.size();
    }

    /**
     * @return the stream node map. The key is the node name.
     */
    public Map<String, N> getStreamNodes() {
        final Map<String, N> res = new HashMap<>();
        for (final N n : streamNodes.values()) {
            // Names come from a shared counter, so no two nodes collide as keys. A new map is
            // built on each call.
            res.put(n.getName(), n);
        }
        return res;
    }

    public Map<String, N> getMonitoredChildren() {
        return getStreamNodes();
    }

    public IStatistics getStatistics() {
        return null;
    }

    /**
     * Append the list of registered queries in a string buffer.
     *
     * @param sb
     *            the string buffer.
     */
    protected void getRegisteredQueries(final StringBuilder sb) {
        // Numbering starts at 1 and follows HashMap order, not subscription order, e.g. "1)
        // StreamNode-3: <query>".
        int counter = 1;
        for (final N streamNode : getStreamNodes().values()) {
            sb.append(counter + ") " + streamNode.getName() + ": " + getUnderlyingQuery(streamNode) + "\n");
            counter++;
        }
    }

    /**
     * @param sn
     *            a stream node.
     * @return the query underlying the given stream node.
     */
    protected abstract String getUnderlyingQuery(N sn);

}
