package com.syvirel.tech.streaming.impl;

import com.syvirel.tech.streaming.IRegistrationService;
import com.syvirel.tech.streaming.IStreamListener;
import com.syvirel.tech.streaming.IStreamPublisher;
import com.syvirel.tech.streaming.RegistrationServiceException;

/**
 * <p>
 * Basic implementation of the {@link IRegistrationService} interface.
 * </p>
 * <p>
 * This implementation is a pass-through for registration requests, that delegates
 * calls to a wrapped implementation of {@link IStreamPublisher}.
 * </p>
 * @see IRegistrationService
 *
 */
public class RegistrationService implements IRegistrationService {

	/** The wrapped stream publisher on which this service acts. */
	protected IStreamPublisher streamPublisher;
	
	/**
	 * <p>
	 * Sets the wrapped stream publisher on which this service acts. 
	 * </p>
	 * @param streamPublisher The stream publisher to use
	 */
	public void setStreamPublisher(final IStreamPublisher streamPublisher) {
		this.streamPublisher = streamPublisher;
	}
	
	@Override
	public void addListener(String domain, IStreamListener streamListener) throws RegistrationServiceException {
		// Any exception from the publisher, runtime exceptions included, is rethrown as
		// RegistrationServiceException with the cause attached. With no publisher set, the
		// resulting NullPointerException is wrapped the same way.
		try {
			streamPublisher.addListener(domain, streamListener);
		} catch (Exception e) {
			throw new RegistrationServiceException(e,"streaming","ERR_LIST_REG",new Object[0]);
		}
	}

	@Override
	public void removeListener(String domain, IStreamListener streamListener) throws RegistrationServiceException {
		// Same wrapping as addListener, under the unregistration message key.
		try {
			streamPublisher.removeListener(domain, streamListener);
		} catch (Exception e) {
			throw new RegistrationServiceException(e,"streaming","ERR_LIST_UNREG",new Object[0]);
		}
	}

}
