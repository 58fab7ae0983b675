/*
 * Exposes a LongPollingRegistrationService to a monitoring framework. The attribute list pairs
 * display names with keys that match the getters below, and each getter reads the wrapped service
 * live. The one operation triggers the service's restartListenTasks. The wrapped long polling
 * service is offered as a child component only when it is itself monitorable.
 */
package com.syvirel.tech.streaming.impl;

import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LongPollingRegistrationServiceMonitor implements IMonitoredComponent {

    protected final LongPollingRegistrationService longPollingRegistrationService;

    /**
     * Null is rejected here so every getter can dereference the wrapped service without checks.
     */
    public LongPollingRegistrationServiceMonitor(LongPollingRegistrationService longPollingRegistrationService) {
        if (longPollingRegistrationService == null) {
            throw new NullPointerException();
        }
        this.longPollingRegistrationService = longPollingRegistrationService;
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return Arrays.<IProperty> asList(
                new Property("Identifier", "identifier"),
                new Property("Listen pull size", "listenPoolSize"),
                new Property("Publish pool size", "publishPoolSize"),
                new Property("Number of current listen tasks", "nbListenTasks"),
                new Property("All domains", "allDomains"));
    }
    
    public String getIdentifier() {
        return longPollingRegistrationService.identifier;
    }

    public int getListenPoolSize() {
        return longPollingRegistrationService.getListenPoolSize();
    }
    public int getPublishPoolSize() {
        return longPollingRegistrationService.getPublishPoolSize();
    }
    public int getNbListenTasks() {
        return longPollingRegistrationService.getConcurrentListenTasks();
    }
    /**
     * allDomains maps each domain to itself, so this text shows every domain twice, as
     * domain=domain.
     */
    public String getAllDomains() {
        return longPollingRegistrationService.allDomains.toString();
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return Arrays.<IOperationInfo> asList(new SimpleCallOperationInfo("restartListenTasks", "Restart all listen tasks"));
    }

    /**
     * Submits only the shortfall: pool size minus running minus pending listen tasks. For example,
     * pool size 2 with one running and none pending submits one task, and a full pool submits
     * none.
     */
    public void restartListenTasks() {
        longPollingRegistrationService.restartListenTasks();
    }

    @Override
    public IStatistics getStatistics() {
        return null;
    }

    @Override
    public Map<String, IMonitoredComponent> getMonitoredChildren() {
        // Returns null rather than an empty map when the polling service is not monitorable.
        if(longPollingRegistrationService.longPollingService instanceof IMonitoredComponent) {
            return Collections.singletonMap("LongPollingService", (IMonitoredComponent) longPollingRegistrationService.longPollingService);
        } else {
            return null;
        }
    }

}
