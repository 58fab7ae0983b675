/*
 * IOperationInfo holding the values it is built with. MonitoredComponentMBean invokes an operation
 * as the component's public method of this name and exactly these parameter types, so they must
 * match that method's signature. The arrays are stored and returned as given, not copied.
 */
package com.syvirel.fwk.monitoring.impl;

import com.syvirel.fwk.monitoring.IOperationInfo;

public class OperationInfo implements IOperationInfo {

	protected final String name;

	protected final String description;

	/**
	 * Parallel to parameterTypes: index i names the parameter whose type is parameterTypes[i].
	 */
	protected final String[] parameterNames;

	protected final Class<?>[] parameterTypes;

	/**
	 * void.class marks an operation without a result; any other return type is reported to JMX as
	 * String.
	 */
	protected final Class<?> returnType;

	public OperationInfo(String name, String description, String[] parameterNames, Class<?>[] parameterTypes,
			Class<?> returnType) {
		this.name = name;
		this.description = description;
		this.parameterNames = parameterNames;
		this.parameterTypes = parameterTypes;
		this.returnType = returnType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String[] getParameterNames() {
		return parameterNames;
	}

	@Override
	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	@Override
	public Class<?> getReturnType() {
		return returnType;
	}

}
