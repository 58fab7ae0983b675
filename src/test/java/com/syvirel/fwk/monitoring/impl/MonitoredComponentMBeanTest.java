/*
 * Registers a started LongPollingService with one listener on the platform MBeanServer through
 * MonitoredComponentMBean.register, then checks the registered tree. The service gets one MBean,
 * and each listener gets a child MBean whose name adds a child key to the quoted service name.
 * Every attribute is exposed as a String: the service has four attributes and no operations, and a
 * listener has four attributes and a dispose operation. The children follow the service's
 * listeners when the service is read again, and unregistering the service also leaves none of its
 * children registered.
 */
package com.syvirel.fwk.monitoring.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvirel.tech.streaming.impl.LongPollingService;
import com.syvirel.tech.streaming.impl.StreamPublisher;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

/**
 * A LongPollingService and its listener, read and operated through the platform MBeanServer.
 */
public class MonitoredComponentMBeanTest {

	@Test
	public void testLongPollingServiceThroughJmx() throws Exception {
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		final LongPollingService service = new LongPollingService();
		service.setStreamPublisher(new StreamPublisher());
		service.start();
		service.addListener("d", "L1");
		// A name with a reserved character is quoted, and unlikely to be taken by another test
		final ObjectName root = MonitoredComponentMBean.register(server, "test:LongPollingService", service);
		// The child name is the quoted service name plus child=L1, where L1 is the listener id
		// given to addListener.
		final ObjectName child = new ObjectName("com.syvirel.streaming:name=\"test:LongPollingService\",child=L1");
		try {
			assertEquals(new ObjectName("com.syvirel.streaming:name=\"test:LongPollingService\""), root);
			assertTrue(server.isRegistered(child));

			final Map<String, Object> serviceValues = readAll(server, root);
			// maxWaitMs and timeoutMs read 10000 and timeoutPoolSize reads 2, because the test
			// sets none of them.
			assertEquals("1", serviceValues.get("nbListeners"));
			assertEquals("10000", serviceValues.get("maxWaitMs"));
			assertEquals("10000", serviceValues.get("timeoutMs"));
			assertEquals("2", serviceValues.get("timeoutPoolSize"));
			assertEquals(4, serviceValues.size());
			assertEquals(0, server.getMBeanInfo(root).getOperations().length);

			final Map<String, Object> listenerValues = readAll(server, child);
			assertEquals("L1", listenerValues.get("remoteListenerId"));
			assertEquals("[d]", listenerValues.get("domains"));
			assertEquals("false", listenerValues.get("isDisposed"));
			// With no listen call in progress, the listener's thread counter reads 0.
			assertEquals("0", listenerValues.get("listenersThreadsCounter"));
			assertEquals(4, listenerValues.size());
			assertEquals("dispose", server.getMBeanInfo(child).getOperations()[0].getName());

			try {
				// An attribute the MBean lacks raises AttributeNotFoundException rather than
				// giving null.
				server.getAttribute(child, "unknown");
				fail();
			} catch (AttributeNotFoundException e) {
				// expected
			}

			// A listener added later shows once the service is read again
			service.addListener("d", "L2");
			// nbListeners goes from 1 to 2 once L2 joins the same domain.
			assertEquals("2", server.getAttribute(root, "nbListeners"));
			assertTrue(server.isRegistered(new ObjectName("com.syvirel.streaming:name=\"test:LongPollingService\",child=L2")));

			// After dispose returns null and the service is read again, L1 is gone from the
			// service and its child MBean is unregistered.
			assertNull(server.invoke(child, "dispose", new Object[0], new String[0]));
			assertEquals(1, service.getNbListeners());
			assertEquals("1", server.getAttribute(root, "nbListeners"));
			assertFalse(server.isRegistered(child));
		} finally {
			// Only the root is unregistered here; the final queryNames check shows that no child
			// remains under its name.
			server.unregisterMBean(root);
			service.stop();
		}
		assertFalse(server.isRegistered(root));
		assertTrue(server.queryNames(new ObjectName("com.syvirel.streaming:name=\"test:LongPollingService\",*"), null).isEmpty());
	}

	/**
	 * @return every attribute of an MBean, read one by one through the server
	 */
	protected static Map<String, Object> readAll(MBeanServer server, ObjectName name) throws Exception {
		final MBeanInfo info = server.getMBeanInfo(name);
		final Map<String, Object> values = new HashMap<>();
		for (MBeanAttributeInfo attribute : info.getAttributes()) {
			// Each attribute is declared as a String, so counts and flags arrive as text such as
			// "1" or "false".
			assertEquals(String.class.getName(), attribute.getType());
			values.put(attribute.getName(), server.getAttribute(name, attribute.getName()));
		}
		return values;
	}

}
