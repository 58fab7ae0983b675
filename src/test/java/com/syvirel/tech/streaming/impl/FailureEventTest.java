/*
 * Checks that FailureEvent.createFromThrowable turns an exception with two nested causes into a
 * chain of three events. Each event keeps its message, its simple class name and the same stream
 * id and event id, while only the top event holds the full stack trace text.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.*;

import java.io.IOException;
import org.junit.Test;

public class FailureEventTest {

	@Test
	public void throwableWithTwoCausesGivesAChainOfThree() {
		Exception ex = new IllegalStateException("top", new IOException("mid", new ArithmeticException("root")));
		FailureEvent top = FailureEvent.createFromThrowable("s", 7, ex);
		FailureEvent mid = (FailureEvent) top.getCause();
		FailureEvent root = (FailureEvent) mid.getCause();
		assertNull(root.getCause());
		assertEquals("top IllegalStateException", top.getMessage() + " " + top.getErrorClass());
		assertEquals("mid IOException", mid.getMessage() + " " + mid.getErrorClass());
		assertEquals("root ArithmeticException", root.getMessage() + " " + root.getErrorClass());
		assertTrue(top.getStackTrace().contains("Caused by: java.lang.ArithmeticException: root"));
		assertNull(mid.getStackTrace());
		assertNull(root.getStackTrace());
		assertEquals("s", root.getStreamId());
		assertEquals(7, root.getId());
	}
}
