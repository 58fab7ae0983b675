/*
 * JAXB adapter for failure-event interface properties: marshalling casts to the concrete class and
 * unmarshalling returns the parsed object itself.
 */
package com.syvirel.tech.streaming.impl.jaxb;

import com.syvirel.tech.streaming.IFailureEvent;
import com.syvirel.tech.streaming.impl.FailureEvent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class FailureEventAdapter extends XmlAdapter<FailureEvent, IFailureEvent> {

	@Override
	public FailureEvent marshal(IFailureEvent itf) throws Exception {
		// Throws ClassCastException for any other implementation.
		return (FailureEvent) itf;
	}

	@Override
	public IFailureEvent unmarshal(FailureEvent dto) throws Exception {
		return dto;
	}

}
