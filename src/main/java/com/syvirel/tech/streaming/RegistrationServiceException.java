/*
 * Unchecked exception for listener registration failures. It always wraps a cause, optionally with
 * a bundle message key and its arguments.
 */
package com.syvirel.tech.streaming;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Raised when a listener cannot be registered or unregistered.
 */
public class RegistrationServiceException extends QuartetRuntimeException {

	private static final long serialVersionUID = 8843207447018893441L;

	public RegistrationServiceException(Throwable cause) {
		super(cause);
	}

	public RegistrationServiceException(Throwable cause, String bundle, String key, Object... args) {
		super(cause, bundle, key, args);
	}

}
