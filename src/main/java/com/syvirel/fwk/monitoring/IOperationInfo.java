package com.syvirel.fwk.monitoring;

/**
 * An operation of a monitored component: the public method of that name and parameter types.
 */
public interface IOperationInfo {

	String getName();

	String getDescription();

	String[] getParameterNames();

	Class<?>[] getParameterTypes();

	Class<?> getReturnType();

}
