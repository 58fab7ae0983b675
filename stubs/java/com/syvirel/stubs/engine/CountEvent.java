/*
 * Stand-in for the query engine that hosts the streaming module: the event a counting stream
 * publishes, carrying the count. Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.tech.streaming.impl.StreamEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CountEvent extends StreamEvent {

	private static final long serialVersionUID = 1L;

	protected long value;

	public CountEvent() {
	}

	public CountEvent(String streamId, long id, long value) {
		super(streamId, id);
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	@Override
	protected void appendToString(StringBuilder builder) {
		super.appendToString(builder);
		builder.append(", value=").append(value);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeLong(value);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
		value = in.readLong();
	}

}
