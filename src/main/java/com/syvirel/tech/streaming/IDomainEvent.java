package com.syvirel.tech.streaming;

import com.syvirel.tech.streaming.impl.jaxb.DomainEventAdapter;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The events published on one publication domain.
 */
@XmlJavaTypeAdapter(DomainEventAdapter.class)
public interface IDomainEvent {

	String getDomain();

	List<IStreamEvent> getEvents();

}
