/*
 * JAXB adapter for stream-properties interface fields: nothing is converted, and the same instance
 * passes through, cast to the concrete class when writing.
 */
package com.syvirel.tech.streaming.impl.jaxb;

import com.syvirel.tech.streaming.IStreamProperties;
import com.syvirel.tech.streaming.impl.StreamProperties;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class StreamPropertiesAdapter extends XmlAdapter<StreamProperties, IStreamProperties> {

	@Override
	public StreamProperties marshal(IStreamProperties itf) throws Exception {
		return (StreamProperties) itf;
	}

	@Override
	public IStreamProperties unmarshal(StreamProperties dto) throws Exception {
		return dto;
	}

}
