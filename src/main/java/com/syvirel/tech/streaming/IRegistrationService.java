package com.syvirel.tech.streaming;

/**
 * Registers stream listeners on publication domains.
 */
public interface IRegistrationService {

	void addListener(String domain, IStreamListener streamListener) throws RegistrationServiceException;

	void removeListener(String domain, IStreamListener streamListener) throws RegistrationServiceException;

	/** Starts the service; nothing to do for a service that only passes registrations through. */
	default void start() {
	}

	/** Stops the service; nothing to do for a service that only passes registrations through. */
	default void stop() {
	}

}
