package com.syvirel.fwk.monitoring;

/**
 * Statistics kept by a monitored component.
 */
public interface IStatistics {

}
