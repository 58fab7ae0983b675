/*
 * Checks that stream ids are "STREAM-" plus a counter that grows by one per id and is unaffected
 * by listener ids. A count of zero gives an empty list, and a negative count throws.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.*;

import java.util.List;
import org.junit.Test;

public class IdGeneratorTest {

	@Test
	public void streamIdsAreConsecutive() {
		IdGenerator g = new IdGenerator();
		List<String> ids = g.generateStreamIds(2);
		long n = Long.parseLong(ids.get(0).substring("STREAM-".length()));
		assertEquals(List.of("STREAM-" + n, "STREAM-" + (n + 1)), ids);
		// other keys have their own counter and a count of 0 takes nothing
		g.generateListenerIds(3);
		assertTrue(g.generateStreamIds(0).isEmpty());
		assertEquals(List.of("STREAM-" + (n + 2)), g.generateStreamIds(1));
	}

	@Test
	public void negativeCountRefused() {
		assertThrows(IndexOutOfBoundsException.class, () -> new IdGenerator().generateStreamIds(-1));
	}
}
