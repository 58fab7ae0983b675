/*
 * Unchecked exception of the streaming service, built only from a bundle message key and
 * arguments, with or without a cause; UnknownStreamException builds on it.
 */
package com.syvirel.tech.streaming;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Raised by the streaming service.
 */
public class StreamingServiceException extends QuartetRuntimeException {

	private static final long serialVersionUID = 5529946316298425113L;

	public StreamingServiceException(String bundle, String key, Object... args) {
		super(bundle, key, args);
	}

	public StreamingServiceException(Throwable cause, String bundle, String key, Object... args) {
		super(cause, bundle, key, args);
	}

}
