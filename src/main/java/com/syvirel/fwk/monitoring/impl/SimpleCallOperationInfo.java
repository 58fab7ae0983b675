package com.syvirel.fwk.monitoring.impl;

/**
 * An operation that takes no parameter and returns nothing.
 */
public class SimpleCallOperationInfo extends OperationInfo {

	public SimpleCallOperationInfo(String name, String description) {
		super(name, description, new String[0], new Class<?>[0], void.class);
	}

}
