package com.syvirel.fwk.security;

/**
 * Access to the security of the current thread.
 */
public interface ISecurityFacade {

	/** @return the security details of the current thread, as they are now */
	ISecurityDetails snapshotSecurityDetails();

}
