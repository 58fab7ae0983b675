package com.syvirel.tech.streaming.impl;

import com.sun.xml.ws.developer.JAXBContextFactory;
import com.sun.xml.ws.developer.UsesJAXBContextFeature;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.monitoring.impl.MonitoredComponentMBean;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.types.IExtendedPlugin;
import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.sharing.IStreamRegister;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.ws.Endpoint;

/**
 * Starts the streaming server: one {@link StreamPublisher}, a {@link StreamingService} on it, a
 * started {@link LongPollingService} on it and an {@link IdGenerator}, published as SOAP services
 * at http://localhost:PORT/StreamingService, /LongPollingService and /IdGenerator, where PORT is
 * the system property streaming.port (8080 by default). It runs until the JVM is stopped.
 * <p>
 * The long polling service and the stream registers of the query engine are registered as MBeans
 * on the platform MBeanServer, with their monitored children.
 */
public class StreamingServer {

	/** Delay (ms) after which the streams of a domain that lost its last listener are disposed */
	protected static final int GARBAGE_STREAM_INTERVAL_MS = 10000;

	protected final StreamPublisher streamPublisher = new StreamPublisher();

	protected final StreamingService streamingService = new StreamingService();

	protected final LongPollingService longPollingService = new LongPollingService();

	/** Takes the requests, several at once since a listen call blocks */
	protected final ExecutorService executor = Executors.newCachedThreadPool();

	protected final List<Endpoint> endpoints = new ArrayList<>();

	protected final List<ObjectName> mbeans = new ArrayList<>();

	public StreamingServer() {
		streamingService.setStreamPublisher(streamPublisher);
		streamingService.setGarbageStreamInterval(GARBAGE_STREAM_INTERVAL_MS);
		longPollingService.setStreamPublisher(streamPublisher);
	}

	@SuppressWarnings("rawtypes")
	public void start(int port) throws JMException {
		longPollingService.start();
		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		mbeans.add(MonitoredComponentMBean.register(mbeanServer, "LongPollingService", longPollingService));
		IExtendedPlugin<IStreamRegister> registers = Registry.getExtendedPlugin(IStreamRegister.class);
		for (String type : registers.keys()) {
			mbeans.add(MonitoredComponentMBean.register(mbeanServer, type + "StreamRegister", registers.valueOf(type).create()));
		}
		String address = "http://localhost:" + port + "/";
		UsesJAXBContextFeature engineClasses = engineClasses();
		publish(streamingService, address + "StreamingService", engineClasses);
		publish(longPollingService, address + "LongPollingService", engineClasses);
		publish(new IdGenerator(), address + "IdGenerator", engineClasses);
	}

	protected void publish(Object service, String address, UsesJAXBContextFeature engineClasses) {
		Endpoint endpoint = Endpoint.create(service, engineClasses);
		endpoint.setExecutor(executor);
		endpoint.publish(address);
		endpoints.add(endpoint);
	}

	public void stop() throws JMException {
		for (Endpoint endpoint : endpoints) {
			endpoint.stop();
		}
		for (ObjectName mbean : mbeans) {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(mbean);
		}
		executor.shutdownNow();
		longPollingService.stop();
		streamingService.stop();
	}

	/**
	 * The query and event classes that only the query engine knows, declared by the engine as
	 * providers of {@link IQuery} and {@link IStreamEvent}, join the JAXB context of the services.
	 * A client's proxies take the same feature.
	 */
	@SuppressWarnings("rawtypes")
	public static UsesJAXBContextFeature engineClasses() {
		final List<Class> classes = new ArrayList<>();
		ServiceLoader.load(IQuery.class).stream().forEach(provider -> classes.add(provider.type()));
		ServiceLoader.load(IStreamEvent.class).stream().forEach(provider -> classes.add(provider.type()));
		return new UsesJAXBContextFeature((sei, classesToBind, typeReferences) -> {
			List<Class> all = new ArrayList<>(classesToBind);
			all.addAll(classes);
			return JAXBContextFactory.DEFAULT.createJAXBContext(sei, all, typeReferences);
		});
	}

	public static void main(String[] args) throws JMException {
		new StreamingServer().start(Integer.getInteger("streaming.port", 8080));
	}

}
