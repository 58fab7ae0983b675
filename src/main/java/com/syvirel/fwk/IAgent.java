package com.syvirel.fwk;

import java.util.Properties;

/**
 * A component with a life cycle: it is initialized, then started, paused, resumed and stopped.
 */
public interface IAgent {

	/** The states of an agent */
	enum State {
		STARTED, PAUSED, STOPPED
	}

	String getType();

	void init(Properties properties) throws AgentException;

	void start() throws AgentException;

	void pause() throws AgentException;

	void resume() throws AgentException;

	void stop() throws AgentException;

	State getStatus();

}
