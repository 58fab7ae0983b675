/*
 * Connects a client-side LongPollingRegistrationService directly to a LongPollingService over a
 * StreamPublisher and checks what the local listeners receive. Events published on the server
 * reach a listener added on the client, and removing that listener leaves the server's publisher
 * with none. With reordering on and one publish thread, the events of a stream arrive in id order.
 * When every listen fails, each domain gets exactly one failure event with no stream id.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.*;

import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamListener;

import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LongPollingRegistrationServiceTest {

	private final StreamPublisher serverPub = new StreamPublisher();
	private final LongPollingService server = new LongPollingService();
	private final LongPollingRegistrationService client = new LongPollingRegistrationService();

	/** Records the events it gets; await polls with a deadline. */
	static class Recorder implements IStreamListener {
		final List<IStreamEvent> events = new ArrayList<>();

		public synchronized void onEvent(String domain, List<IStreamEvent> evts) {
			events.addAll(evts);
		}

		/**
		 * Waits until n events have arrived or 5 seconds have passed; wait(20) releases the
		 * monitor so onEvent can add events between checks, and the copy keeps the caller off the
		 * live list.
		 */
		synchronized List<IStreamEvent> await(int n) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			while (events.size() < n && System.currentTimeMillis() < end) {
				wait(20);
			}
			return new ArrayList<>(events);
		}
	}

	@Before
	public void setUp() {
		server.setStreamPublisher(serverPub);
		// A 200 ms max wait makes a listen with nothing to return end quickly, so the client polls
		// often.
		server.setMaxWaitMs(200);
		server.start();
		client.setLongPollingService(server);
	}

	@After
	public void tearDown() {
		client.stop();
		server.stop();
	}

	@Test
	public void localListenerGetsEventsPublishedOnTheServer() throws Exception {
		client.start();
		Recorder r = new Recorder();
		client.addListener("d", r);
		IStreamEvent e = new FailureEvent("s", 0);
		serverPub.publish("d", List.of(e));
		assertEquals(List.of(e), r.await(1));
		client.removeListener("d", r);
		assertTrue(serverPub.streamListeners.isEmpty());
	}

	@Test
	public void reorderDeliversEventsOfAStreamInIdOrder() throws Exception {
		client.setReorder(true);
		client.setPublishPoolSize(1);
		client.start();
		Recorder r = new Recorder();
		client.addListener("d", r);
		IStreamEvent e0 = new FailureEvent("s", 0), e1 = new FailureEvent("s", 1);
		// e1 is published before e0, so delivery in arrival order alone would give e1 first.
		serverPub.publish("d", List.of(e1));
		serverPub.publish("d", List.of(e0));
		assertEquals(List.of(e0, e1), r.await(2));
	}

	@Test
	public void everyDomainGetsAFailureWhenEveryListenFails() throws Exception {
		client.start();
		Recorder r1 = new Recorder(), r2 = new Recorder();
		client.addListener("d1", r1);
		client.addListener("d2", r2);
		server.stop(); // the server forgets the client's id: every listen fails
		for (Recorder r : List.of(r1, r2)) {
			List<IStreamEvent> got = r.await(1);
			assertEquals(1, got.size());
			assertTrue(got.get(0) instanceof FailureEvent);
			// A failure that belongs to no stream carries a null stream id.
			assertNull(got.get(0).getStreamId());
		}
	}
}
