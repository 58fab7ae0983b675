package com.syvirel.tech.streaming.impl;

import com.syvirel.tech.streaming.IStreamEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * <p>
 * Basic implementation of {@link IStreamEvent} as an abstract class.
 * </p>
 *
 */
public abstract class StreamEvent implements IStreamEvent {

	private static final long serialVersionUID = -8346844035579143667L;

	/** The event stream ID. */
	protected String streamId;
	/** The base event identifier. */
	protected long id;
	
	/**
	 * <p>
	 * Default constructor for {@link java.io.Externalizable} support.
	 * </p>
	 */
	public StreamEvent() {}
	
	/**
	 * <p>
	 * Creates a new {@link StreamEvent}.
	 * </p>
	 * @param streamId The event stream ID
	 * @param id The <i>base</i> event identifier
	 */
	public StreamEvent(final String streamId, final long id) {
		this.streamId = streamId;
		this.id = id;
	}

	@Override
	public String getStreamId() {
		return streamId;
	}

	/**
	 * Sets the event stream ID.
	 * @param streamId the streamId to set
	 */
	public void setStreamId(final String streamId) {
		this.streamId = streamId;
	}

	@Override
	public long getId() {
		return id;
	}

	/**
	 * Sets the event <i>base</i> identifier.
	 * @param id the id to set
	 */
	public void setId(final long id) {
		this.id = id;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append("[");
		// Subclasses extend appendToString, whose output goes between the brackets. For example, a
		// subclass named Sub prints "Sub[streamId=s1, id=3]".
		appendToString(builder);
		builder.append("]");
		return builder.toString();
	}
	
	/**
	 * <p>
	 * Internal method to append this instance fields to the given String-Builder.
	 * </p>
	 * <p>
	 * Sub-classes can override it to extend the automatic {@link #toString()} build.
	 * </p> 
	 * @param builder The string builder to use.
	 */
	protected void appendToString(StringBuilder builder) {
		builder.append("streamId=").append(streamId);
		builder.append(", id=").append(id);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal must read the fields in this same order. writeUTF throws
		// NullPointerException for a null streamId and fails when the encoded form exceeds 65535
		// bytes.
		out.writeUTF(streamId);
		out.writeLong(id);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		streamId = in.readUTF();
		id = in.readLong();
	}

}
