/*
 * Checks that MessageUtil fills a bundle message's placeholders with the arguments in order, that
 * its log records carry the given level, throwable and formed message, and that an exception built
 * from a bundle key gets that formed message.
 */
package com.syvirel.fwk.util;

import static org.junit.Assert.*;

import com.syvirel.tech.streaming.LongPollingServiceException;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import org.junit.Test;

public class MessageUtilTest {

	@Test
	public void formMessageFillsTheArguments() {
		// l1 and d1 land in the listener and domain slots of EXC_ALREADY_REG, in argument order.
		assertEquals("Listener l1 is already registered on domain d1",
				MessageUtil.formMessage("streaming", "EXC_ALREADY_REG", "l1", "d1"));
	}

	@Test
	public void logRecordCarriesLevelThrownAndMessage() {
		Exception boom = new Exception("boom");
		LogRecord r = MessageUtil.logRecord(Level.SEVERE, boom, "streaming", "EXC_DISPOSED", "x");
		assertEquals(Level.SEVERE, r.getLevel());
		assertSame(boom, r.getThrown());
		assertEquals("Listener x is disposed", r.getMessage());
	}

	@Test
	public void exceptionBuiltWithAKeyHasTheFormedMessage() {
		assertEquals("Listener x is disposed",
				new LongPollingServiceException("streaming", "EXC_DISPOSED", new Object[] { "x" }).getMessage());
	}
}
