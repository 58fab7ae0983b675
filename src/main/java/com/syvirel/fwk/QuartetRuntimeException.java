/*
 * Unchecked exception whose message is either given directly or formed by MessageUtil from a
 * bundle key and its arguments.
 */
package com.syvirel.fwk;

import com.syvirel.fwk.util.MessageUtil;

/**
 * Unchecked exception of the framework, whose message may be formed from a resource bundle.
 */
public class QuartetRuntimeException extends RuntimeException {

	private static final long serialVersionUID = -6406453262178393425L;

	public QuartetRuntimeException(String message) {
		super(message);
	}

	public QuartetRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

	public QuartetRuntimeException(Throwable cause) {
		super(cause);
	}

	/**
	 * For example, a bundle text "Cannot start {0}" with the argument "S1" gives "Cannot start
	 * S1"; a missing bundle or key makes ResourceBundle throw MissingResourceException here.
	 */
	public QuartetRuntimeException(String bundle, String key, Object... args) {
		super(MessageUtil.formMessage(bundle, key, args));
	}

	public QuartetRuntimeException(Throwable cause, String bundle, String key, Object... args) {
		super(MessageUtil.formMessage(bundle, key, args), cause);
	}

}
