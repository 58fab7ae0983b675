/*
 * Lets JAXB bind properties typed as the bulked-events interface by passing the same object along
 * as its concrete class.
 */
package com.syvirel.tech.streaming.impl.jaxb;

import com.syvirel.tech.streaming.IBulkedEvents;
import com.syvirel.tech.streaming.impl.BulkedEvents;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class BulkedEventsAdapter extends XmlAdapter<BulkedEvents, IBulkedEvents> {

	@Override
	public BulkedEvents marshal(IBulkedEvents itf) throws Exception {
		// Any other implementation of the interface makes this cast throw ClassCastException.
		return (BulkedEvents) itf;
	}

	@Override
	public IBulkedEvents unmarshal(BulkedEvents dto) throws Exception {
		return dto;
	}

}
