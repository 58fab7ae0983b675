/*
 * Checked base exception; both constructors hand the message, and the cause when given, straight
 * to Exception.
 */
package com.syvirel.fwk;

/**
 * Checked exception of the framework.
 */
public class QuartetException extends Exception {

	private static final long serialVersionUID = 2370514476092437128L;

	public QuartetException(String message) {
		super(message);
	}

	public QuartetException(String message, Throwable cause) {
		super(message, cause);
	}

}
