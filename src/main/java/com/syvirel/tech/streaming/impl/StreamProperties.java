/*
 * Holds the settings of one stream: its ids, publication domain, initial state, initial
 * publication mode, push flag, extra properties and strict flag. Each value lives in a mutable
 * field with a getter and a setter. The shorter constructors chain down to the eight-argument one,
 * which assigns every field. equals and hashCode cover all eight fields, so two instances with the
 * same settings compare equal.
 */
package com.syvirel.tech.streaming.impl;

import com.syvirel.tech.streaming.IStreamProperties;

import java.util.Properties;

/**
 * 
 * Simple POJO implementing {@link IStreamProperties} and its sub-contracts.
 *
 */
public class StreamProperties implements IStreamProperties {

	/**
	 * serialVersionUID 
	 */
	private static final long serialVersionUID = -3339188091582058422L;
	
	protected String streamId;

	/**
	 * Only this field is volatile, so a new query id set by one thread is seen by others at once;
	 * the other fields carry no such guarantee.
	 */
	protected volatile String queryId;

	protected String publicationDomain;
	
	protected InitialState initialState;
	
	/**
	 * The initializer reads the system property on every construction; the no-argument constructor
	 * keeps it, while the eight-argument constructor overwrites it with its argument.
	 */
	protected InitialPublicationMode initialPublicationMode = getInitialPublicationModeProperty();

	protected boolean pushData;
	
	/**
	 * The reference is stored as given and returned as is, so changing the Properties object later
	 * also changes what equals and hashCode see.
	 */
	protected Properties properties;
	
	protected boolean strictMode;
	
	/**
	 * Leaves every field null or false except initialPublicationMode, which comes from the field
	 * initializer.
	 */
	public StreamProperties() {		
	}

	public StreamProperties(String streamId, String queryId, String publicationDomain,
			InitialState initialState, boolean pushData) {
		// Passes null properties, so getProperties returns null for objects built here.
		this(streamId,queryId,publicationDomain,initialState,pushData,null);
	}
	
	
	public StreamProperties(String streamId,
			String queryId, String publicationDomain, InitialState initialState,
			boolean pushData, Properties properties) {
		// Both shorter constructors end here with strictMode true and the publication mode read
		// from the system property.
		this(streamId, queryId, publicationDomain, initialState, getInitialPublicationModeProperty(), pushData, properties, true);
	}



	public StreamProperties(String streamId, String queryId,
			String publicationDomain, InitialState initialState,
			InitialPublicationMode initialPublicationMode, boolean pushData,
			Properties properties, boolean strictMode) {
		super();
		this.streamId = streamId;
		this.queryId = queryId;
		this.publicationDomain = publicationDomain;
		this.initialState = initialState;
		this.initialPublicationMode = initialPublicationMode;
		this.pushData = pushData;
		this.properties = properties;
		this.strictMode = strictMode;
	}

	
	public static InitialPublicationMode getInitialPublicationModeProperty() {
		// valueOf needs the exact, case-sensitive name of an enum constant; any other property
		// value makes it throw IllegalArgumentException, which also fails the constructors that
		// call this method.
		return InitialPublicationMode.valueOf(System.getProperty("qfs.streaming.initialPublicationMode",DEFAULT_INITIAL_PUBLICATION_MODE));
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamProperties#getStreamId()
	 */
	@Override
	public String getStreamId() {
		return streamId;
	}

	public void setStreamId(String streamId) {
		this.streamId = streamId;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamProperties#getQueryId()
	 */
	@Override
	public String getQueryId() {
		return queryId;
	}

	public void setQueryId(String queryId) {
		this.queryId = queryId;
	}
	

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamProperties#getPublicationDomain()
	 */
	@Override
	public String getPublicationDomain() {
		return publicationDomain;
	}

	public void setPublicationDomain(String publicationDomain) {
		this.publicationDomain = publicationDomain;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamProperties#getInitialState()
	 */
	@Override
	public InitialState getInitialState() {
		return initialState;
	}

	public void setInitialState(InitialState initialState) {
		this.initialState = initialState;
	}

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamProperties#getPushData()
	 */
	@Override
	public boolean getPushData() {
		return pushData;
	}

	public void setPushData(boolean pushData) {
		this.pushData = pushData;
	}
	
	

	/* (non-Javadoc)
	 * @see com.syvirel.tech.streaming.IStreamProperties#getProperties()
	 */
	@Override
	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	
	
	/**
	 * @return the strictMode
	 */
	public boolean getStrictMode() {
		return strictMode;
	}

	/**
	 * @param strictMode the strictMode to set
	 */
	public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}

	/**
	 * @return the initialPublicationMode
	 */
	public InitialPublicationMode getInitialPublicationMode() {
		return initialPublicationMode;
	}

	
	
	/**
	 * @param initialPublicationMode the initialPublicationMode to set
	 */
	public void setInitialPublicationMode(
			InitialPublicationMode initialPublicationMode) {
		this.initialPublicationMode = initialPublicationMode;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Prints all eight fields, including the whole properties map.
		return "StreamProperties [streamId=" + streamId + ", queryId="
				+ queryId + ", publicationDomain=" + publicationDomain
				+ ", initialState=" + initialState + ", initialPublicationMode=" + initialPublicationMode
				+ ", pushData=" + pushData + ", properties=" + properties
				+ ", strictMode=" + strictMode + "]";
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Folds the fields one by one as result = 31 * result + fieldHash, starting from 1, and
		// uses 0 for a null reference.
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((initialPublicationMode == null) ? 0
						: initialPublicationMode.hashCode());
		result = prime * result
				+ ((initialState == null) ? 0 : initialState.hashCode());
		result = prime * result
				+ ((properties == null) ? 0 : properties.hashCode());
		result = prime
				* result
				+ ((publicationDomain == null) ? 0 : publicationDomain
						.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (pushData ? 1231 : 1237);
		result = prime * result + ((queryId == null) ? 0 : queryId.hashCode());
		result = prime * result
				+ ((streamId == null) ? 0 : streamId.hashCode());
		result = prime * result + (strictMode ? 1231 : 1237);
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact runtime classes, so a subclass instance is never equal to a plain
		// StreamProperties, even with the same field values.
		if (getClass() != obj.getClass())
			return false;
		StreamProperties other = (StreamProperties) obj;
		// Both fields hold enum values, and each enum constant is a single instance, so comparing
		// with != is enough here.
		if (initialPublicationMode != other.initialPublicationMode)
			return false;
		if (initialState != other.initialState)
			return false;
		// Null is equal only to null; otherwise the comparison goes to Properties.equals, which
		// compares the entries.
		if (properties == null) {
			if (other.properties != null)
				return false;
		} else if (!properties.equals(other.properties))
			return false;
		if (publicationDomain == null) {
			if (other.publicationDomain != null)
				return false;
		} else if (!publicationDomain.equals(other.publicationDomain))
			return false;
		if (pushData != other.pushData)
			return false;
		if (queryId == null) {
			if (other.queryId != null)
				return false;
		} else if (!queryId.equals(other.queryId))
			return false;
		if (streamId == null) {
			if (other.streamId != null)
				return false;
		} else if (!streamId.equals(other.streamId))
			return false;
		if (strictMode != other.strictMode)
			return false;
		// Reached only when all eight fields match, which keeps this method in step with hashCode.
		return true;
	}




	
}
