/*
 * Maps stream-event interface properties to the concrete class that JAXB can bind, by a cast on
 * write and a plain return on read.
 */
package com.syvirel.tech.streaming.impl.jaxb;

import com.syvirel.tech.streaming.IStreamEvent;
import com.syvirel.tech.streaming.impl.StreamEvent;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StreamEventAdapter extends XmlAdapter<StreamEvent, IStreamEvent> {

	@Override
	public StreamEvent marshal(IStreamEvent itf) throws Exception {
		return (StreamEvent) itf;
	}

	@Override
	public IStreamEvent unmarshal(StreamEvent dto) throws Exception {
		return dto;
	}

}
