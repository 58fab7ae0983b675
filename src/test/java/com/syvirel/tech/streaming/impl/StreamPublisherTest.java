/*
 * Checks StreamPublisher's per-domain delivery and its domain life cycle. A domain exists from its
 * first listener until its last one is removed, and domain listeners hear each change. When the
 * before-add hook throws, no listener is kept.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.*;

import com.syvirel.tech.streaming.IDomainListener;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamListener;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class StreamPublisherTest {

	/**
	 * Domain notices in arrival order, written "+" for a created domain and "-" for a removed one.
	 */
	private final List<String> notes = new ArrayList<>();

	private StreamPublisher noting(StreamPublisher p) {
		p.addDomainListener(new IDomainListener() {
			public void onDomainCreated(String d) { notes.add("+" + d); }
			public void onDomainRemoved(String d) { notes.add("-" + d); }
		});
		return p;
	}

	@Test
	public void publishReachesOnlyTheDomainListeners() {
		StreamPublisher p = new StreamPublisher();
		List<IStreamEvent> got = new ArrayList<>();
		p.addListener("d1", (d, e) -> got.addAll(e));
		// A listener on another domain fails the test if the publish to d1 reaches it.
		p.addListener("d2", (d, e) -> fail("other domain"));
		FailureEvent ev = new FailureEvent("s", 0);
		p.publish("d1", List.of(ev));
		assertEquals(List.of(ev), got);
	}

	@Test
	public void domainCreatedOnFirstListenerRemovedWithTheLast() {
		StreamPublisher p = noting(new StreamPublisher());
		IStreamListener l1 = (d, e) -> {}, l2 = (d, e) -> {};
		p.addListener("d", l1);
		p.addListener("d", l2);
		// Removing one of two listeners keeps the domain, so only "+d" is noted until the last
		// listener goes.
		p.removeListener("d", l1);
		assertEquals(List.of("+d"), notes);
		p.removeListener("d", l2);
		assertEquals(List.of("+d", "-d"), notes);
	}

	@Test
	public void failingHooksLeaveNoHalfDomain() {
		List<IStreamEvent> got = new ArrayList<>();
		IStreamListener l = (d, e) -> got.addAll(e);
		StreamPublisher p = noting(new StreamPublisher() {
			public void onBeforeAddDomain(String d) { if (d.equals("bad")) throw new IllegalStateException(); }
			public void onBeforeRemoveDomain(String d) { throw new IllegalStateException(); }
		});
		// The failed add must not keep l, so the publish below reaches nobody and got stays empty.
		assertThrows(IllegalStateException.class, () -> p.addListener("bad", l));
		p.publish("bad", List.of(new FailureEvent("s", 0)));
		assertTrue(got.isEmpty());
		// a failing removal hook still removes the domain, without notice
		p.addListener("d", l);
		assertThrows(IllegalStateException.class, () -> p.removeListener("d", l));
		p.publish("d", List.of(new FailureEvent("s", 1)));
		assertTrue(got.isEmpty());
		assertEquals(List.of("+d"), notes);
		// streamListeners is read directly to show that no entry for d is left.
		assertTrue(p.streamListeners.isEmpty());
	}
}
