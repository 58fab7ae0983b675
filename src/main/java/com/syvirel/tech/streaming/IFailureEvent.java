package com.syvirel.tech.streaming;

import com.syvirel.tech.streaming.impl.jaxb.FailureEventAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * An event that tells of a failure, with the chain of its causes.
 */
@XmlJavaTypeAdapter(FailureEventAdapter.class)
public interface IFailureEvent extends IStreamEvent {

}
