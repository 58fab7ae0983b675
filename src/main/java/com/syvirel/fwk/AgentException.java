package com.syvirel.fwk;

/**
 * Raised when an agent cannot take the state it is asked to.
 */
public class AgentException extends QuartetException {

	private static final long serialVersionUID = -1979036325937458386L;

	public AgentException(String message) {
		super(message);
	}

	public AgentException(String message, Throwable cause) {
		super(message, cause);
	}

}
