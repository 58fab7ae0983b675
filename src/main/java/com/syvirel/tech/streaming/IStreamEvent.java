package com.syvirel.tech.streaming;

import com.syvirel.tech.streaming.impl.jaxb.StreamEventAdapter;

import java.io.Externalizable;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An event published by a stream.
 */
@XmlJavaTypeAdapter(StreamEventAdapter.class)
public interface IStreamEvent extends Externalizable {

	/** @return the id of the stream that published the event */
	String getStreamId();

	/** @return the id of the event, consecutive within its stream */
	long getId();

}
