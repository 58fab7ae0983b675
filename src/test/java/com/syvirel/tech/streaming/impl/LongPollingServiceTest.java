/*
 * Drives a LongPollingService on a local StreamPublisher with a 200 ms max wait and a 1 s timeout,
 * calling listen directly as a remote client would. Listen groups queued events by domain in
 * publish order, can be capped by a count of publications, and returns null after the max wait. A
 * listener that stays idle past the timeout is disposed, which also removes its domain from the
 * publisher. The tests also cover refusals of null, unknown and duplicate registrations, a stop
 * followed by a restart, and the zero-bounded counter's single callback when two decrements race
 * from one.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.*;

import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.fwk.util.impl.ZeroBoundedAtomicInteger;
import com.syvirel.tech.streaming.IBulkedEvents;
import com.syvirel.tech.streaming.IDomainEvent;
import com.syvirel.tech.streaming.IDomainListener;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.LongPollingServiceException;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LongPollingServiceTest {

	private final StreamPublisher pub = new StreamPublisher();
	private final LongPollingService lps = new LongPollingService();

	@Before
	public void setUp() {
		lps.setStreamPublisher(pub);
		lps.setMaxWaitMs(200);
		lps.setTimeoutMs(1000);
		lps.start();
	}

	@After
	public void tearDown() {
		lps.stop();
	}

	private static List<IStreamEvent> eventsOf(IBulkedEvents b, String domain) {
		for (IDomainEvent de : b.getDomainEvents()) {
			if (de.getDomain().equals(domain)) {
				return de.getEvents();
			}
		}
		return null;
	}

	private static IStreamEvent ev(long id) {
		return new FailureEvent("s", id);
	}

	@Test
	public void listenReturnsEventsGroupedPerDomainInArrivalOrder() {
		lps.addListener("A", "L1");
		lps.addListener("B", "L1");
		IStreamEvent a1 = ev(1), a2 = ev(2), a3 = ev(3), b1 = ev(4);
		pub.publish("A", List.of(a1));
		pub.publish("B", List.of(b1));
		pub.publish("A", List.of(a2, a3));
		// Three publications arrive on two domains: listen merges the two on A into one list, a1
		// then a2 and a3, and gives B its own entry.
		IBulkedEvents got = lps.listen("L1");
		assertEquals(2, got.getDomainEvents().size());
		assertEquals(List.of(a1, a2, a3), eventsOf(got, "A"));
		assertEquals(List.of(b1), eventsOf(got, "B"));
	}

	@Test
	public void listenTakesAtMostMaxEventsPublications() {
		lps.addListener("A", "L1");
		IStreamEvent a1 = ev(1), a2 = ev(2), a3 = ev(3), a4 = ev(4);
		for (IStreamEvent e : List.of(a1, a2, a3, a4)) {
			pub.publish("A", List.of(e));
		}
		// With a cap of 3, the first listen takes the three single-event publications a1 to a3 and
		// leaves a4 for the next listen.
		assertEquals(List.of(a1, a2, a3), eventsOf(lps.listen("L1", 3), "A"));
		assertEquals(List.of(a4), eventsOf(lps.listen("L1"), "A"));
	}

	@Test
	public void nullAfterMaxWaitThenIdleListenerIsDisposed() throws Exception {
		CountDownLatch removed = new CountDownLatch(1);
		pub.addDomainListener(new IDomainListener() {
			public void onDomainCreated(String d) {}
			public void onDomainRemoved(String d) { removed.countDown(); }
		});
		lps.addListener("A", "L2");
		long t0 = System.nanoTime();
		// No event comes for L2, so listen returns null once the 200 ms max wait passes; the 190
		// ms bound allows for timer slack.
		assertNull(lps.listen("L2"));
		assertTrue(System.nanoTime() - t0 >= TimeUnit.MILLISECONDS.toNanos(190));
		// With no further listen, L2 is disposed after the 1 s timeout, and the loss of the
		// domain's last listener fires onDomainRemoved.
		assertTrue(removed.await(5, TimeUnit.SECONDS));
		// Once disposed, the listener id is unknown, so listen throws.
		assertThrows(LongPollingServiceException.class, () -> lps.listen("L2"));
		assertTrue(pub.streamListeners.isEmpty());
	}

	@Test
	public void refusals() {
		assertThrows(LongPollingServiceException.class, () -> lps.addListener(null, "L3"));
		assertThrows(LongPollingServiceException.class, () -> lps.addListener("A", null));
		assertThrows(LongPollingServiceException.class, () -> lps.listen("nobody"));
		assertThrows(LongPollingServiceException.class, () -> lps.removeListener("A", "nobody"));
		lps.addListener("A", "L3");
		LongPollingServiceException twice = assertThrows(LongPollingServiceException.class, () -> lps.addListener("A", "L3"));
		// The duplicate registration message names the listener first, then the domain.
		assertEquals(MessageUtil.formMessage("streaming", "EXC_ALREADY_REG", "L3", "A"), twice.getMessage());
		assertThrows(LongPollingServiceException.class, () -> lps.removeListener("B", "L3"));
		assertThrows(LongPollingServiceException.class, () -> lps.listen("L3", 1));
	}

	@Test
	public void aRestartedServiceTakesNewListeners() {
		// A stop followed by a start must leave the service able to register and serve a new
		// listener.
		lps.stop();
		lps.start();
		lps.addListener("A", "L4");
		IStreamEvent a1 = ev(1);
		pub.publish("A", List.of(a1));
		assertEquals(List.of(a1), eventsOf(lps.listen("L4"), "A"));
	}

	@Test
	public void twoDecrementsFromOneStopAtZeroAndCallBackOnce() throws Exception {
		AtomicInteger oneToZero = new AtomicInteger();
		// The first callback is empty; the second counts calls, and the test expects one call
		// after a decrement from one to zero.
		ZeroBoundedAtomicInteger counter = new ZeroBoundedAtomicInteger(() -> {}, oneToZero::incrementAndGet);
		counter.incrementAndGet();
		Thread first = new Thread(counter::decrementAndGet), second = new Thread(counter::decrementAndGet);
		// Both threads read 1, then wait for the counter's lock.
		synchronized (counter) {
			first.start();
			second.start();
			// Polling until both threads are BLOCKED ensures that both decrements contend for the
			// lock before it is released.
			while (first.getState() != Thread.State.BLOCKED || second.getState() != Thread.State.BLOCKED) {
				Thread.sleep(5);
			}
		}
		first.join();
		second.join();
		// The counter stops at 0 rather than going to -1, and only one of the two decrements
		// triggers the callback.
		assertEquals(0, counter.get());
		assertEquals(1, oneToZero.get());
	}
}
