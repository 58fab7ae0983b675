/*
 * Stand-in for the server's sign-in: every piece of work runs for the user of the JVM.
 * Not part of the module; tests and the start command only.
 */
package com.syvirel.stubs.engine;

import com.syvirel.fwk.security.ISecurityDetails;
import com.syvirel.fwk.security.ISecurityFacade;

public class SystemUserSecurityFacade implements ISecurityFacade {

	@Override
	public ISecurityDetails snapshotSecurityDetails() {
		String userName = System.getProperty("user.name");
		return () -> userName;
	}

}
