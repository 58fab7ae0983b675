/*
 * Checks that RegistrationService hands listener registration to its StreamPublisher. Any failure,
 * from a missing publisher or a throwing one, must come back as a RegistrationServiceException
 * carrying the original exception as cause and the streaming message for registration or
 * unregistration.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.*;

import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamListener;
import com.syvirel.tech.streaming.RegistrationServiceException;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class RegistrationServiceTest {

	@Test
	public void addListenerPassesThroughToThePublisher() {
		StreamPublisher p = new StreamPublisher();
		RegistrationService rs = new RegistrationService();
		rs.setStreamPublisher(p);
		List<IStreamEvent> got = new ArrayList<>();
		rs.addListener("d", (d, e) -> got.addAll(e));
		FailureEvent ev = new FailureEvent("s", 1);
		p.publish("d", List.of(ev));
		assertEquals(List.of(ev), got);
	}

	@Test
	public void failuresComeBackWrappedWithTheirCause() {
		RegistrationService rs = new RegistrationService();
		IStreamListener l = (d, e) -> {};
		// No publisher was set, so addListener hits a NullPointerException, which comes back
		// wrapped rather than thrown as is.
		RegistrationServiceException noPub = assertThrows(RegistrationServiceException.class, () -> rs.addListener("d", l));
		assertTrue(noPub.getCause() instanceof NullPointerException);
		assertEquals(MessageUtil.formMessage("streaming", "ERR_LIST_REG"), noPub.getMessage());
		IllegalStateException boom = new IllegalStateException("boom");
		rs.setStreamPublisher(new StreamPublisher() {
			public void removeListener(String d, IStreamListener sl) { throw boom; }
		});
		RegistrationServiceException e = assertThrows(RegistrationServiceException.class, () -> rs.removeListener("d", l));
		// assertSame proves that the cause is the very exception the publisher threw, not an equal
		// one.
		assertSame(boom, e.getCause());
		assertEquals(MessageUtil.formMessage("streaming", "ERR_LIST_UNREG"), e.getMessage());
	}
}
