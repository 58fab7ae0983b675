/*
 * Checks that the streaming MBeans answer through the platform MBeanServer. A StreamingServer is
 * started on a free port and given a started counting stream, a long-polling registration with one
 * listener, and a registered monitor for that registration. Each attribute of every MBean in the
 * com.syvirel.streaming domain is then read, and the expected implementation classes must all be
 * present. Finally, pause on the stream and restartListenTasks on the monitor are invoked as JMX
 * operations. The finally block undoes the setup in reverse order: registration, then monitor
 * MBean, then server.
 */
package com.syvirel.tech.streaming.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syvirel.fwk.IAgent.State;
import com.syvirel.fwk.monitoring.impl.MonitoredComponentMBean;
import com.syvirel.stubs.engine.CountingQuery;
import com.syvirel.tech.streaming.IStreamProperties.InitialState;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/** What the start and the example register, read and operated through the platform MBeanServer. */
public class MonitoringTest {

	@Test
	public void everyAttributeReadsAndOperationsRunThroughJmx() throws Exception {
		MBeanServer mbeans = ManagementFactory.getPlatformMBeanServer();
		StreamingServer server = new StreamingServer();
		int port;
		// Port 0 lets the system pick a free port, and the socket is closed at once so the server
		// can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		server.start(port);
		LongPollingRegistrationService registration = new LongPollingRegistrationService();
		ObjectName monitor = null;
		try {
			server.streamingService.createStream(new CountingQuery(1, 1), new StreamProperties("jmx", "Q", "d-jmx", InitialState.STARTED, true));
			server.longPollingService.setMaxWaitMs(200);
			// The registration needs its long-polling service before start is called.
			registration.setLongPollingService(server.longPollingService);
			registration.start();
			registration.addListener("d-jmx", (domain, events) -> { });
			// Kept in monitor so the finally block can unregister it; if registering the MBean
			// fails it stays null and nothing is unregistered.
			monitor = MonitoredComponentMBean.register(mbeans, "LongPollingRegistrationService", new LongPollingRegistrationServiceMonitor(registration));
			// Reading the register takes in the node and stream created since the start
			mbeans.getMBeanInfo(new ObjectName("com.syvirel.streaming:name=DefaultStreamRegister"));

			Set<String> kinds = new HashSet<>();
			ObjectName stream = null;
			for (ObjectName name : mbeans.queryNames(new ObjectName("com.syvirel.streaming:*"), null)) {
				MBeanInfo info = mbeans.getMBeanInfo(name);
				kinds.add(info.getClassName());
				// Reading every advertised attribute makes any getter that throws fail the test,
				// since getAttribute passes the failure on.
				for (MBeanAttributeInfo attribute : info.getAttributes()) {
					mbeans.getAttribute(name, attribute.getName());
				}
				// The stream's MBean is the one whose child2 key equals the stream id given at
				// creation.
				if ("jmx".equals(name.getKeyProperty("child2"))) {
					stream = name;
				}
			}
			assertTrue(kinds.toString(), kinds.containsAll(Set.of(LongPollingService.class.getName(),
					LongPollingRegistrationServiceMonitor.class.getName(), "com.syvirel.stubs.engine.CountingStreamRegister",
					"com.syvirel.stubs.engine.CountingStreamNode", "com.syvirel.stubs.engine.CountingStream")));
			assertEquals(registration.identifier, mbeans.getAttribute(monitor, "identifier"));
			// The monitor reports listenPoolSize as text, so the expected value is the string "2"
			// rather than a number.
			assertEquals("2", mbeans.getAttribute(monitor, "listenPoolSize"));

			assertNotNull(stream);
			// Pausing through JMX must change the state the streaming service reports for the same
			// id, which shows the MBean acts on the live stream.
			mbeans.invoke(stream, "pause", new Object[0], new String[0]);
			assertEquals(State.PAUSED, server.streamingService.getState("jmx"));
			mbeans.invoke(monitor, "restartListenTasks", new Object[0], new String[0]);
		} finally {
			registration.stop();
			if (monitor != null) {
				mbeans.unregisterMBean(monitor);
			}
			server.stop();
		}
	}

}
