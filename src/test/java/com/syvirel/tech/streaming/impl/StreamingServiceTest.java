/*
 * Exercises StreamingService on counting streams from the stub engine, with a StreamPublisher
 * receiving what the streams publish. It covers life-cycle states and commands, the current view,
 * query updates, type mapping with the result limit, and refusals of bad input. It also covers
 * collection of streams whose domain has no listener, sharing of one engine query between streams
 * with equal queries, and failure conversion. JUnit builds a fresh instance for each test, so each
 * test gets its own service and publisher, wired in the constructor. The engine register, by
 * contrast, is the shared CountingStreamRegister.INSTANCE.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvirel.fwk.IAgent.State;
import com.syvirel.stubs.engine.CountEvent;
import com.syvirel.stubs.engine.CountingQuery;
import com.syvirel.stubs.engine.CountingStream;
import com.syvirel.stubs.engine.CountingStreamNode;
import com.syvirel.stubs.engine.CountingStreamRegister;
import com.syvirel.tech.streaming.IFailureEvent;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamListener;
import com.syvirel.tech.streaming.IStreamProperties.InitialState;
import com.syvirel.tech.streaming.StreamingServiceException;
import com.syvirel.tech.streaming.UnknownStreamException;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** Streams of the stand-in counting engine, run through a StreamingService on a StreamPublisher. */
public class StreamingServiceTest {

	protected final StreamPublisher publisher = new StreamPublisher();

	protected final StreamingService service = new StreamingService();

	/**
	 * A copy-on-write list, because counting streams publish from the engine's timer thread while
	 * the test thread reads.
	 */
	protected final List<IStreamEvent> received = new CopyOnWriteArrayList<>();

	protected final IStreamListener listener = (domain, events) -> received.addAll(events);

	public StreamingServiceTest() {
		service.setStreamPublisher(publisher);
	}

	/**
	 * Runs after each test even when it fails, so no service is left running into the next test.
	 */
	@After
	public void stopService() {
		service.stop();
	}

	/**
	 * Derives the query id and domain from the stream id: "x" gives query id "Q-x" and domain
	 * "domain-x", the domain the tests listen on.
	 */
	protected static StreamProperties properties(String streamId, InitialState state) {
		return new StreamProperties(streamId, "Q-" + streamId, "domain-" + streamId, state, true);
	}

	/**
	 * Polls every 10 ms and fails with "timed out" once 5000 ms have passed without the condition
	 * holding.
	 */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	protected static long value(IStreamEvent event) {
		return ((CountEvent) event).getValue();
	}

	@Test
	public void streamLifeFollowsInitialStatePauseResumeAndDispose() throws Exception {
		service.createStream(new CountingQuery(0, 1), properties("life-started", InitialState.STARTED));
		service.createStream(new CountingQuery(0, 1), properties("life-paused", InitialState.PAUSED));
		service.createStream(new CountingQuery(0, 1), properties("life-stopped", InitialState.STOPPED));
		assertEquals(State.STARTED, service.getState("life-started"));
		assertEquals(State.PAUSED, service.getState("life-paused"));
		assertEquals(State.STOPPED, service.getState("life-stopped"));

		publisher.addListener("domain-life-paused", listener);
		// Waits 200 ms with a listener in place to show that the paused stream sends nothing.
		Thread.sleep(200);
		assertTrue("a paused stream publishes nothing", received.isEmpty());
		service.resumeStream("life-paused");
		assertEquals(State.STARTED, service.getState("life-paused"));
		// Two events in a row must differ by one in count, which is the step, and by one in id.
		waitFor(() -> received.size() >= 2);
		assertEquals(value(received.get(0)) + 1, value(received.get(1)));
		assertEquals(received.get(0).getId() + 1, received.get(1).getId());
		service.pauseStream("life-paused");
		assertEquals(State.PAUSED, service.getState("life-paused"));

		// After disposal only life-started and life-paused remain, and life-stopped becomes an
		// unknown id.
		service.disposeStream("life-stopped");
		assertEquals(2, service.getNbStreams());
		// These calls sit in Runnable lambdas, which compiles only because UnknownStreamException
		// is unchecked. Each call must throw it.
		for (Runnable call : new Runnable[] { () -> service.getState("life-stopped"), () -> service.pauseStream("nope"),
				() -> service.disposeStream("nope"), () -> service.getCurrentView("nope") }) {
			try {
				call.run();
				fail("an unknown stream id is refused");
			} catch (UnknownStreamException e) {
				// expected
			}
		}
	}

	@Test
	public void currentViewIsReturnedAndPushedOnTheDomain() throws Exception {
		// Step 0 keeps the count at its start of 100, whatever the timer does.
		service.createStream(new CountingQuery(100, 0), properties("view", InitialState.PAUSED));
		assertEquals(100, value(service.getCurrentView("view").get(0)));
		publisher.addListener("domain-view", listener);
		service.pushCurrentView("view");
		// The size is checked right after the push, so delivery must happen before pushCurrentView
		// returns.
		assertEquals(1, received.size());
		assertEquals(100, value(received.get(0)));
		assertEquals("view", received.get(0).getStreamId());
	}

	@Test
	public void updateStreamQueryGivesTheStreamTheNewQuery() throws Exception {
		service.createStream(new CountingQuery(0, 1), properties("update", InitialState.STARTED));
		// Counting from 1000 by 1000 makes every later count a multiple of 1000, which tells the
		// new query's events apart from the old one's.
		service.updateStreamQuery("update", "Q-new", new CountingQuery(1000, 1000));
		CountingStream stream = (CountingStream) service.getStreams().get("update");
		assertEquals(new CountingQuery(1000, 1000), stream.getQuery());
		assertEquals("Q-new", stream.getStreamProperties().getQueryId());
		publisher.addListener("domain-update", listener);
		waitFor(() -> !received.isEmpty());
		assertEquals(0, value(received.get(0)) % 1000);
	}

	@Test
	public void typeMappingResultLimitAndRefusals() throws Exception {
		// ALIAS is mapped onto the counting type, so a query whose getType says ALIAS still gets a
		// counting stream.
		service.setStreamTypeMapping(Collections.singletonMap("ALIAS", CountingQuery.TYPE));
		service.setMaxResultSize(100);
		service.createStream(new CountingQuery(0, 1) {
			@Override
			public String getType() {
				return "ALIAS";
			}
		}, properties("mapped", InitialState.STOPPED));
		// The result limit is stored in the stream's properties as text, so 100 becomes "100".
		assertEquals("100", service.getStreams().get("mapped").getStreamProperties().getProperties()
				.getProperty(StreamingService.GAQ_MAX_RESULT_LIMIT));

		try {
			service.createStream(new CountingQuery(0, 1), properties("mapped", InitialState.STOPPED));
			fail("a duplicate stream id is refused");
		} catch (StreamingServiceException e) {
			assertTrue(e.getMessage().contains("mapped"));
		}
		try {
			service.createStream(new CountingQuery(0, 1), properties("uninitiated", null));
			fail("a stream without initial state is refused");
		} catch (StreamingServiceException e) {
			// Creating the same id again succeeds, which shows the refused stream left no entry
			// behind.
			service.createStream(new CountingQuery(0, 1), properties("uninitiated", InitialState.STOPPED));
		}
		try {
			service.setStreamTypeMapping(Collections.singletonMap("ALIAS", "UNKNOWN"));
			fail("a mapping to an unknown type is refused");
		} catch (StreamingServiceException e) {
			// The refusal message names the known type that a mapping may target.
			assertTrue(e.getMessage().contains(CountingQuery.TYPE));
		}
		try {
			// A lambda serves as the query, supplying only its type.
			service.createStream(() -> "UNKNOWN", properties("unknown", InitialState.STOPPED));
			fail("an unknown stream type is refused");
		} catch (StreamingServiceException e) {
			assertTrue(e.getMessage().contains("UNKNOWN"));
		}
	}

	@Test
	public void streamsOfADomainWithoutListenersAreCollected() throws Exception {
		// Adding and then removing the only listener leaves domain-gc without listeners. With a 50
		// ms interval the service drops the stream, and waitFor allows up to 5 s for it.
		service.setGarbageStreamInterval(50);
		service.createStream(new CountingQuery(0, 1), properties("gc", InitialState.STARTED));
		publisher.addListener("domain-gc", listener);
		publisher.removeListener("domain-gc", listener);
		waitFor(() -> service.getNbStreams() == 0);
	}

	@Test
	public void streamsWithEqualQueriesShareOneNodeAndContinuousQuery() throws Exception {
		// Equal start and step make the queries equal, so both streams follow one node despite
		// their different ids and initial states.
		CountingQuery query = new CountingQuery(-7, 3);
		service.createStream(query, properties("shared-1", InitialState.STARTED));
		service.createStream(new CountingQuery(-7, 3), properties("shared-2", InitialState.PAUSED));
		CountingStream first = (CountingStream) service.getStreams().get("shared-1");
		CountingStreamNode node = CountingStreamRegister.INSTANCE.findOwningNode(first);
		assertSame(node, CountingStreamRegister.INSTANCE.findOwningNode((CountingStream) service.getStreams().get("shared-2")));
		assertEquals(2, node.getFollowers().size());
		// The stream reports the continuous query name of the node it follows.
		assertEquals(first.getContinuousQueryName(), node.getContinuousQueryName());
		assertTrue(CountingStreamRegister.INSTANCE.queryPrinter().contains(query.toString()));

		service.disposeStream("shared-1");
		assertEquals(State.STARTED, node.getRegisteredContinuousQuery().getStatus());
		// Kept before the last disposal, because the node returns null for it afterwards.
		com.syvirel.fwk.query.IContinuousQuery<?, ?> continuousQuery = node.getRegisteredContinuousQuery();
		service.disposeStream("shared-2");
		assertNull(node.getRegisteredContinuousQuery());
		assertEquals(State.STOPPED, continuousQuery.getStatus());
		// With both streams disposed, the node no longer owns the first stream.
		assertNull(CountingStreamRegister.INSTANCE.findOwningNode(first));
	}

	@Test
	public void streamKeepsItsUserAndTurnsExceptionsIntoFailureChains() throws Exception {
		service.createStream(new CountingQuery(0, 1), properties("user", InitialState.STOPPED));
		CountingStream stream = (CountingStream) service.getStreams().get("user");
		// The stream records the user name of the JVM that created it.
		assertEquals(System.getProperty("user.name"), stream.getUserName());

		IFailureEvent failure = stream.convertExceptionInFailureEvent("user", new IllegalStateException("top",
				new IllegalArgumentException("root")));
		// Conversion takes the stream's next id, which is 0 on a fresh stream, so the following
		// nextId returns 1.
		assertEquals(0, failure.getId());
		// The failure's cause is a FailureEvent carrying the root exception's message.
		assertEquals("root", ((FailureEvent) ((FailureEvent) failure).getCause()).getMessage());
		assertEquals(1, stream.nextId());
	}

}
