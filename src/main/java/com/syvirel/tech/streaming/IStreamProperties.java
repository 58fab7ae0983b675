package com.syvirel.tech.streaming;

import com.syvirel.tech.streaming.impl.jaxb.StreamPropertiesAdapter;

import java.io.Serializable;
import java.util.Properties;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The static properties of a stream.
 */
@XmlJavaTypeAdapter(StreamPropertiesAdapter.class)
public interface IStreamProperties extends Serializable {

	/** The state a stream takes once created */
	enum InitialState {
		STARTED, PAUSED, STOPPED
	}

	/** What a stream publishes when it starts */
	enum InitialPublicationMode {
		NONE, CURRENT_VIEW
	}

	/** Initial publication mode used when the qfs.streaming.initialPublicationMode system property is not set */
	String DEFAULT_INITIAL_PUBLICATION_MODE = "NONE";

	String getStreamId();

	String getQueryId();

	String getPublicationDomain();

	InitialState getInitialState();

	boolean getPushData();

	/** @return the custom properties of the stream, or null */
	Properties getProperties();

}
