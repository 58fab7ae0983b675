/*
 * Checks three rules of the stream register on the counting stub. A node whose synchronization
 * fails must leave no trace and pass its exception to the subscriber. A stream subscribed again
 * under a new identifier must leave no empty node behind. stopAllNodes must stop the streams of
 * every node.
 */
package com.syvirel.tech.streaming.sharing.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvirel.fwk.IAgent.State;
import com.syvirel.fwk.QuartetException;
import com.syvirel.stubs.engine.CountingQuery;
import com.syvirel.stubs.engine.CountingStream;
import com.syvirel.stubs.engine.CountingStreamIdentifier;
import com.syvirel.stubs.engine.CountingStreamNode;
import com.syvirel.stubs.engine.CountingStreamRegister;
import com.syvirel.tech.streaming.IStreamProperties.InitialState;
import com.syvirel.tech.streaming.impl.StreamProperties;
import com.syvirel.tech.streaming.impl.StreamPublisher;
import com.syvirel.tech.streaming.sharing.IStreamIdentifier;
import com.syvirel.tech.streaming.sharing.IStreamOnContinuouslyQueryableIdentifier;

import org.junit.Test;

public class AStreamRegisterTest {

	/**
	 * Builds a counting stream with STARTED properties and its own publisher, without subscribing
	 * it anywhere.
	 */
	protected static CountingStream stream(String id, CountingQuery query) {
		return new CountingStream(query, new StreamProperties(id, "Q", "d-" + id, InitialState.STARTED, true), new StreamPublisher());
	}

	@Test
	public void failedSynchronizationUnsubscribesTheStream() throws Exception {
		// Every node this register makes throws QuartetException from forceSynchronizeNode.
		CountingStreamRegister register = new CountingStreamRegister() {
			@Override
			protected CountingStreamNode makeNewNode(IStreamIdentifier identifier, CountingStream stream) {
				return new CountingStreamNode((IStreamOnContinuouslyQueryableIdentifier) identifier, stream.getQuery()) {
					@Override
					protected void forceSynchronizeNode() throws QuartetException {
						throw new QuartetException("no engine");
					}
				};
			}
		};
		CountingStream stream = stream("unsynchronized", new CountingQuery(0, 1));
		try {
			register.subscribe(stream);
			fail("the synchronization failure reaches the subscriber");
		} catch (QuartetException e) {
			assertEquals("no engine", e.getMessage());
		}
		// The failed subscription is undone: the register holds nothing and no node owns the
		// stream.
		assertTrue(register.isEmpty());
		assertNull(register.findOwningNode(stream));
	}

	@Test
	public void resubscribingDropsTheNodeLeftWithoutStreams() throws Exception {
		CountingStreamRegister register = new CountingStreamRegister();
		CountingStream stream = new CountingStream(new CountingQuery(0, 1), new StreamProperties("moving", "Q", "d-moving",
				InitialState.STARTED, true), new StreamPublisher()) {
			// Counts calls to doCreateIdentifier, so the first identifier counts from 0 and the
			// next from 1, giving two unequal queries.
			int subscriptions;

			@Override
			protected IStreamIdentifier doCreateIdentifier() {
				return new CountingStreamIdentifier(new CountingQuery(subscriptions++, 1));
			}
		};
		register.subscribe(stream);
		CountingStreamNode first = register.findOwningNode(stream);
		// Subscribing again under the new identifier moves the stream. The first node, left empty,
		// is dropped together with its continuous query.
		register.subscribe(stream);
		assertEquals(1, register.getNbStreamNodes());
		assertNull(first.getRegisteredContinuousQuery());
		register.unsubscribe(stream);
	}

	@Test
	public void stopAllNodesStopsTheStreamsOfEveryNode() throws Exception {
		CountingStream first = stream("all-1", new CountingQuery(0, 11));
		// Steps 11 and 12 make the two queries unequal, so the two streams cannot share one node.
		CountingStream second = stream("all-2", new CountingQuery(0, 12));
		first.init(null);
		second.init(null);
		// Acts on the shared INSTANCE register, which is the one CountingStream subscribes to.
		CountingStreamRegister.INSTANCE.stopAllNodes();
		assertEquals(State.STOPPED, first.getStatus());
		assertEquals(State.STOPPED, second.getStatus());
		assertNull(CountingStreamRegister.INSTANCE.findOwningNode(first));
	}

}
