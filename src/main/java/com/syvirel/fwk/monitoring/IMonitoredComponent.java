package com.syvirel.fwk.monitoring;

import com.syvirel.fwk.IProperty;

import java.util.List;
import java.util.Map;

/**
 * A component described to monitoring: its attributes, its operations and its monitored children.
 */
public interface IMonitoredComponent {

	List<IProperty> getAvailableAttributes();

	/** @return the operations, invoked by name, or null when there are none */
	List<IOperationInfo> getAvailableOperations();

	IStatistics getStatistics();

	/** @return the monitored children by name, or null when there are none */
	Map<String, ? extends IMonitoredComponent> getMonitoredChildren();

}
