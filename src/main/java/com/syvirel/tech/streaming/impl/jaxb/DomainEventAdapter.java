/*
 * Lets JAXB bind domain-event interface properties through the concrete event class, and both
 * directions return the same instance unchanged.
 */
package com.syvirel.tech.streaming.impl.jaxb;

import com.syvirel.tech.streaming.IDomainEvent;
import com.syvirel.tech.streaming.impl.DomainEvent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DomainEventAdapter extends XmlAdapter<DomainEvent, IDomainEvent> {

	@Override
	public DomainEvent marshal(IDomainEvent itf) throws Exception {
		return (DomainEvent) itf;
	}

	@Override
	public IDomainEvent unmarshal(DomainEvent dto) throws Exception {
		// The parsed object can be returned as is because the concrete class implements the
		// interface.
		return dto;
	}

}
