/*
 * Unchecked exception of the long polling service. It is built either from a plain message or from
 * a bundle, a key and arguments, whose formed text becomes the message, as MessageUtilTest checks.
 */
package com.syvirel.tech.streaming;

import com.syvirel.fwk.QuartetRuntimeException;

/**
 * Raised by the long polling service.
 */
public class LongPollingServiceException extends QuartetRuntimeException {

	private static final long serialVersionUID = -4005744127711924563L;

	public LongPollingServiceException(String message) {
		super(message);
	}

	public LongPollingServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The args fill, in order, the placeholders of the message that key names in bundle.
	 */
	public LongPollingServiceException(String bundle, String key, Object... args) {
		super(bundle, key, args);
	}

	public LongPollingServiceException(Throwable cause, String bundle, String key, Object... args) {
		super(cause, bundle, key, args);
	}

}
