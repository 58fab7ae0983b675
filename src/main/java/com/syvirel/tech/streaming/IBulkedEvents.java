package com.syvirel.tech.streaming;

import com.syvirel.tech.streaming.impl.jaxb.BulkedEventsAdapter;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The events of several publication domains, sent together.
 */
@XmlJavaTypeAdapter(BulkedEventsAdapter.class)
public interface IBulkedEvents {

	List<IDomainEvent> getDomainEvents();

}
