package com.syvirel.tech.streaming.impl;

import com.syvirel.tech.streaming.IDomainEvent;
import com.syvirel.tech.streaming.IStreamEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of {@link IDomainEvent} interface for transmission of a collection of events within a
 * specific publication domain over the train.
 *
 */
public class DomainEvent implements IDomainEvent, Externalizable {

	/** serialVersionUID */
	private static final long serialVersionUID = 3312569026780287563L;
	
	/** Domain of publication of events */
	protected String domain;
	
	/** Collection of events to be published */
	protected List<IStreamEvent> events;
	
	/**
	 * Mandatory no arg constructor
	 */
	public DomainEvent() {
		// Externalizable needs a public no-arg constructor to rebuild the object before
		// readExternal.
		super();
	}
	
	/**
	 * Constructor 
	 * 
	 * @param domain
	 * @param events
	 */
	public DomainEvent(String domain, List<IStreamEvent> events) {
		super();
		this.domain = domain;
		this.events = events;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IDomainEvent#getDomain()
	 */
	@Override
	public String getDomain() {
		return domain;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IDomainEvent#getEvents()
	 */
	@Override
	public List<IStreamEvent> getEvents() {
		return events;
	}


	/**
	 * Setter for events publication domain
	 * 
	 * @param domain
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Setter for collection of events to be published
	 */
	public void setEvents(List<IStreamEvent> events) {
		this.events = events;
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// writeUTF rejects a null domain with NullPointerException and a domain over 65535 encoded
		// bytes with UTFDataFormatException, so domain must be set and short.
		out.writeUTF(domain);
		// A null list is written as a count of 0.
		int eventCount = events == null ? 0 : events.size();
		out.writeInt(eventCount);
		for (int i = 0; i < eventCount; i++) {
			out.writeObject(events.get(i));
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in the same order they are written: domain, count, then each event.
		domain = in.readUTF();
		int eventCount = in.readInt();
		// With a count of 0 the list is left as it was, null on a fresh instance. An empty list is
		// read back as null.
		if (eventCount > 0) {
			events = new ArrayList<>(eventCount);
			for (int i = 0; i < eventCount; i++) {
				events.add((IStreamEvent) in.readObject());
			}
		}
	}

}
