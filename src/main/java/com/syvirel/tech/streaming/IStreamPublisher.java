package com.syvirel.tech.streaming;

import java.util.List;

/**
 * Publishes stream events to the listeners of their publication domain.
 */
public interface IStreamPublisher {

	void addListener(String domain, IStreamListener streamListener);

	void removeListener(String domain, IStreamListener streamListener);

	void publish(String domain, List<IStreamEvent> events);

	void addDomainListener(IDomainListener domainListener);

	void removeDomainListener(IDomainListener domainListener);

}
