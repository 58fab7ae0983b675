package com.syvirel.tech.streaming.impl;

import com.syvirel.tech.streaming.IBulkedEvents;
import com.syvirel.tech.streaming.IDomainEvent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the {@link IBulkedEvents} interface for transmission of a collection of events over the train.
 *
 */
public class BulkedEvents implements IBulkedEvents, Externalizable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1027012055213727291L;

	/** Bulked events list */
	protected List<IDomainEvent> domainEvents;

	/**
	 * Mandatory no arg constructor
	 */
	public BulkedEvents() {
		// Externalizable needs a public no-arg constructor to rebuild the object before
		// readExternal.
		super();
	}


	/**
	 * Constructor
	 * @param domainEvents
	 */
	public BulkedEvents(List<IDomainEvent> domainEvents) {
		this.domainEvents = domainEvents;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IBulkedEvents#getDomainEvents()
	 */
	@Override
	public List<IDomainEvent> getDomainEvents() {
		return domainEvents;
	}

	/**
	 * Setter for bulked events list
	 */
	public void setDomainEvents(List<IDomainEvent> domainEvents) {
		this.domainEvents = domainEvents;
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// A null list is written as a count of 0.
		int eventCount = domainEvents == null ? 0 : domainEvents.size();
		out.writeInt(eventCount);
		for (int i = 0; i < eventCount; i++) {
			out.writeObject(domainEvents.get(i));
		}
	}

	/* (non-Javadoc)
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int eventCount = in.readInt();
		// With a count of 0 the list is left as it was, null on a fresh instance. Null and empty
		// lists both come back as null.
		if (eventCount > 0) {
			domainEvents = new ArrayList<>(eventCount);
			for (int i = 0; i < eventCount; i++) {
				domainEvents.add((IDomainEvent) in.readObject());
			}
		}
	}

}
