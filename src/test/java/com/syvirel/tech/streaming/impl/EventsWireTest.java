/*
 * Sends a BulkedEvents holding one domain event with one FailureEvent through Java serialization
 * and through JAXB. Both tests check that the stream id, event id, message, error class and cause
 * come back intact. The failure is built from an IllegalStateException with a RuntimeException
 * cause, so its event chain has two links.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.*;

import com.syvirel.tech.streaming.IDomainEvent;
import com.syvirel.tech.streaming.IStreamEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;
import org.junit.Test;

public class EventsWireTest {

	private static BulkedEvents bulk(IStreamEvent e) {
		return new BulkedEvents(List.<IDomainEvent>of(new DomainEvent("d", List.of(e))));
	}

	private static FailureEvent failure() {
		return FailureEvent.createFromThrowable("s", 3, new IllegalStateException("top", new RuntimeException("why")));
	}

	private static void assertSameFailure(IStreamEvent got) {
		FailureEvent f = (FailureEvent) got;
		assertEquals("s", f.getStreamId());
		assertEquals(3, f.getId());
		assertEquals("top", f.getMessage());
		assertEquals("IllegalStateException", f.getErrorClass());
		FailureEvent cause = (FailureEvent) f.getCause();
		assertEquals("why", cause.getMessage());
		assertEquals("RuntimeException", cause.getErrorClass());
	}

	@Test
	public void externalizableRoundTrip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(bulk(failure()));
		}
		// Reading back goes through each event class's Externalizable methods, so a field those
		// methods skip would fail the checks below.
		BulkedEvents back = (BulkedEvents) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		IDomainEvent de = back.getDomainEvents().get(0);
		assertEquals("d", de.getDomain());
		assertEquals(1, de.getEvents().size());
		assertSameFailure(de.getEvents().get(0));
		// The top event's stack trace text survives serialization and still holds the cause's
		// message "why".
		assertTrue(((FailureEvent) de.getEvents().get(0)).getStackTrace().contains("why"));
	}

	@Test
	public void xmlRoundTripThroughTheAdapters() throws Exception {
		JAXBContext ctx = JAXBContext.newInstance(BulkedEvents.class, FailureEvent.class);
		QName name = new QName("bulk");
		StringWriter xml = new StringWriter();
		// Wrapping the bulk in a JAXBElement supplies the element name, so marshalling does not
		// rely on BulkedEvents declaring a root element.
		ctx.createMarshaller().marshal(new JAXBElement<>(name, BulkedEvents.class, bulk(failure())), xml);
		BulkedEvents back = ctx.createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(xml.toString())), BulkedEvents.class).getValue();
		IDomainEvent de = back.getDomainEvents().get(0);
		assertEquals("d", de.getDomain());
		// The XML path goes through the event adapters and must bring back the same fields as
		// serialization; the stack trace is not checked here.
		assertSameFailure(de.getEvents().get(0));
	}
}
