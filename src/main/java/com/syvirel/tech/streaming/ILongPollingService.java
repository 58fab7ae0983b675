package com.syvirel.tech.streaming;

import com.syvirel.tech.streaming.impl.FailureEvent;

import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Lets remote listeners, known by an id, pull the events of the domains they listen to.
 */
@WebService(name = "LongPollingService", targetNamespace = "http://www.streaming.example")
@XmlSeeAlso(FailureEvent.class)
public interface ILongPollingService {

	void addListener(String domain, String listenerId) throws LongPollingServiceException;

	void removeListener(String domain, String listenerId) throws LongPollingServiceException;

	/**
	 * Waits for events on the listener's domains.
	 *
	 * @return the events queued since the previous call, or null when none came in time
	 */
	IBulkedEvents listen(String listenerId);

}
