package com.syvirel.fwk;

/**
 * An attribute of a monitored component: its name gives the getter that reads it
 * (<code>streamId</code> is read by <code>getStreamId()</code>).
 */
public interface IProperty {

	String getName();

	String getDescription();

}
