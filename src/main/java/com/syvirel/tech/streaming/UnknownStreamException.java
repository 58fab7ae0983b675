package com.syvirel.tech.streaming;

/**
 * Raised when no stream has the given id.
 */
public class UnknownStreamException extends StreamingServiceException {

	private static final long serialVersionUID = -2600716853557407047L;

	public UnknownStreamException(String streamId) {
		super("streaming", "EXC_UNKNOWN_STREAM", streamId);
	}

}
