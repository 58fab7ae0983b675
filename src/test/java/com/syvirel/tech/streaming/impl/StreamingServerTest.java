/*
 * Drives the three web services of a running StreamingServer the way a remote client would,
 * through JAX-WS proxies built from each service's WSDL. Ids come from the id generator, and a
 * counting stream is created and listened to by long polling. A failure published after the
 * stream's disposal is read back with its cause. An unknown stream id must come back as a SOAP
 * fault, and the published StreamingService WSDL must not offer getStreams.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvirel.stubs.engine.CountEvent;
import com.syvirel.stubs.engine.CountingQuery;
import com.syvirel.tech.streaming.IBulkedEvents;
import com.syvirel.tech.streaming.IDomainEvent;
import com.syvirel.tech.streaming.IIdGenerator;
import com.syvirel.tech.streaming.ILongPollingService;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.IStreamingService;
import com.syvirel.tech.streaming.IStreamProperties.InitialState;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.Test;

/** The three services as their users reach them: over SOAP, through JAX-WS proxies. */
public class StreamingServerTest {

	/**
	 * Builds a proxy from the WSDL at the address followed by the service name and "?wsdl", under
	 * the given namespace. It passes the web-service features that StreamingServer.engineClasses
	 * returns.
	 */
	protected static <T> T port(String address, String namespace, String service, Class<T> sei) throws Exception {
		return Service.create(new URL(address + service + "?wsdl"), new QName(namespace, service))
				.getPort(sei, StreamingServer.engineClasses());
	}

	/**
	 * One long-poll call, whose bulk must hold exactly one domain event; that event is returned.
	 */
	protected static IDomainEvent listen(ILongPollingService longPolling, String listenerId) {
		IBulkedEvents events = longPolling.listen(listenerId);
		assertEquals(1, events.getDomainEvents().size());
		return events.getDomainEvents().get(0);
	}

	@Test
	public void servicesAnswerOverSoap() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		StreamingServer server = new StreamingServer();
		server.start(port);
		try {
			String address = "http://localhost:" + port + "/";
			IIdGenerator ids = port(address, "http://www.syvirel.com", "IdGenerator", IIdGenerator.class);
			IStreamingService streaming = port(address, "http://www.syvirel.com", "StreamingService", IStreamingService.class);
			// The long-polling service is published under a different namespace from the other two
			// services.
			ILongPollingService longPolling = port(address, "http://www.streaming.example", "LongPollingService", ILongPollingService.class);

			String streamId = ids.generateStreamIds(1).get(0);
			String listenerId = ids.generateListenerIds(1).get(0);
			assertTrue(streamId.startsWith("STREAM-"));
			// CountingQuery(5, 5) counts from 5 by 5, so every published count is a multiple of 5.
			// Because a tick adds the step before publishing, the count is at least 10.
			streaming.createStream(new CountingQuery(5, 5), new StreamProperties(streamId, "Q", "d-" + streamId, InitialState.STARTED, true));
			longPolling.addListener("d-" + streamId, listenerId);

			IDomainEvent domainEvent = listen(longPolling, listenerId);
			assertEquals("d-" + streamId, domainEvent.getDomain());
			CountEvent event = (CountEvent) domainEvent.getEvents().get(0);
			assertEquals(streamId, event.getStreamId());
			assertEquals(0, event.getValue() % 5);
			assertTrue(event.getValue() > 5);

			streaming.disposeStream(streamId);
			// Published straight on the server's publisher with id 9 and a two-level cause chain:
			// top, caused by root.
			List<IStreamEvent> failure = Collections.singletonList(FailureEvent.createFromThrowable(streamId, 9,
					new IllegalStateException("top", new IllegalArgumentException("root"))));
			server.streamPublisher.publish("d-" + streamId, failure);
			// Queued after what the stream published before it went
			List<IStreamEvent> events = listen(longPolling, listenerId).getEvents();
			FailureEvent received = (FailureEvent) events.get(events.size() - 1);
			assertEquals(9, received.getId());
			// The received event's cause is itself a FailureEvent, built from the root exception.
			assertEquals("root", ((FailureEvent) received.getCause()).getMessage());

			try {
				// The stream was disposed above, so its id is now unknown to the service.
				streaming.getState(streamId);
				fail("an unknown stream id comes back as a SOAP fault");
			} catch (SOAPFaultException e) {
				assertTrue(e.getMessage().contains(streamId));
			}
			try (InputStream wsdl = new URL(address + "StreamingService?wsdl").openStream()) {
				// getStreams, which StreamingServiceTest calls directly on the service, must stay
				// out of the published WSDL.
				assertFalse(new String(wsdl.readAllBytes(), StandardCharsets.UTF_8).contains("getStreams"));
			}
		} finally {
			server.stop();
		}
	}

}
