/*
 * Unchecked exception raised when ids cannot be generated; it only passes its message to the
 * framework superclass.
 */
package com.syvirel.tech.streaming;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Raised when ids cannot be generated.
 */
public class IdGenerationException extends QuartetRuntimeException {

	private static final long serialVersionUID = 1163271637407458151L;

	public IdGenerationException(String message) {
		super(message);
	}

}
