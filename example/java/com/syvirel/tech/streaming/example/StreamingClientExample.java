/*
 * Drives a running streaming server through three web service ports that share one JAXB feature.
 * The generated stream id keys every later call on the streaming port. The domain derived from it
 * ties the created stream to the listener. The sleeps leave the long-polling registration time to
 * deliver events between each state change.
 */
package com.syvirel.tech.streaming.example;

import com.sun.xml.ws.developer.UsesJAXBContextFeature;
import com.syvirel.fwk.monitoring.impl.MonitoredComponentMBean;
import com.syvirel.stubs.engine.CountingQuery;
import com.syvirel.tech.streaming.IIdGenerator;
import com.syvirel.tech.streaming.ILongPollingService;
import com.syvirel.tech.streaming.IStreamingService;
import com.syvirel.tech.streaming.IStreamProperties.InitialState;
import com.syvirel.tech.streaming.impl.LongPollingRegistrationService;
import com.syvirel.tech.streaming.impl.LongPollingRegistrationServiceMonitor;
import com.syvirel.tech.streaming.impl.StreamProperties;
import com.syvirel.tech.streaming.impl.StreamingServer;

import java.lang.management.ManagementFactory;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

/**
 * The README's example, against a running server whose address is the system property
 * streaming.server (http://localhost:8080/ by default): creates a stream of a stand-in counting
 * query through the StreamingService, listens to its domain through a
 * LongPollingRegistrationService on the server's LongPollingService and prints the events it
 * receives; then pauses, resumes and disposes the stream and stops the registration service.
 */
public class StreamingClientExample {

	public static void main(String[] args) throws Exception {
		// The default ends with a slash because each service name and "?wsdl" are appended to it
		// directly.
		String address = System.getProperty("streaming.server", "http://localhost:8080/");
		// The same feature goes to all three ports, so each binds the same engine classes, such as
		// the CountingQuery sent below.
		UsesJAXBContextFeature engineClasses = StreamingServer.engineClasses();
		IIdGenerator ids = Service.create(new URL(address + "IdGenerator?wsdl"), new QName("http://www.syvirel.com", "IdGenerator"))
				.getPort(IIdGenerator.class, engineClasses);
		IStreamingService streaming = Service.create(new URL(address + "StreamingService?wsdl"),
				new QName("http://www.syvirel.com", "StreamingService")).getPort(IStreamingService.class, engineClasses);
		// This port's namespace differs from the other two, matching the targetNamespace declared
		// on ILongPollingService.
		ILongPollingService longPolling = Service.create(new URL(address + "LongPollingService?wsdl"),
				new QName("http://www.streaming.example", "LongPollingService")).getPort(ILongPollingService.class, engineClasses);

		// Asking for a count of 1 gives a one-element list, whose only id is taken.
		String streamId = ids.generateStreamIds(1).get(0);
		// Deriving the domain from the stream id keeps it distinct for each stream created this
		// way.
		String domain = "example-" + streamId;
		// With InitialState.STARTED the stream publishes as soon as it is created, before any
		// listener is registered.
		streaming.createStream(new CountingQuery(0, 1),
				new StreamProperties(streamId, ids.generateQueryIds(1).get(0), domain, InitialState.STARTED, true));
		System.out.println("Created " + streamId + ", publishing on " + domain);

		LongPollingRegistrationService registration = new LongPollingRegistrationService();
		registration.setLongPollingService(longPolling);
		registration.setReorder(true);
		registration.start();
		// Exposes the registration as com.syvirel.streaming:name=LongPollingRegistrationService,
		// and its children below it, to JMX clients.
		MonitoredComponentMBean.register(ManagementFactory.getPlatformMBeanServer(), "LongPollingRegistrationService",
				new LongPollingRegistrationServiceMonitor(registration));
		// Each received batch is printed event by event, each event prefixed with the domain it
		// came from.
		registration.addListener(domain, (eventDomain, events) -> events.forEach(event -> System.out.println(eventDomain + ": " + event)));

		Thread.sleep(3000);
		streaming.pauseStream(streamId);
		// Reading the state back after the pause shows whether the server applied it.
		System.out.println(streamId + " is " + streaming.getState(streamId));
		Thread.sleep(2000);
		streaming.resumeStream(streamId);
		System.out.println(streamId + " is " + streaming.getState(streamId));
		Thread.sleep(3000);
		streaming.disposeStream(streamId);
		System.out.println("Disposed " + streamId + ", stopping");
		registration.stop();
	}

}
