package com.syvirel.fwk.impl;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;

import java.io.Serializable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Agent whose state changes are atomic: an agent is STOPPED until started, start goes from
 * STOPPED to STARTED, pause from STARTED to PAUSED, resume from PAUSED to STARTED, and stop from
 * any state to STOPPED. Any other change is refused with an {@link AgentException}.
 */
public abstract class AAtomicAgent implements IAgent, Serializable {

	private static final long serialVersionUID = 6166390000917339563L;

	protected final AtomicReference<State> status = new AtomicReference<State>(State.STOPPED);

	@Override
	public void init(Properties properties) throws AgentException {
		// Nothing to prepare by default: the agent stays STOPPED until started.
	}

	@Override
	public void start() throws AgentException {
		changeState(State.STOPPED, State.STARTED);
	}

	@Override
	public void pause() throws AgentException {
		changeState(State.STARTED, State.PAUSED);
	}

	@Override
	public void resume() throws AgentException {
		changeState(State.PAUSED, State.STARTED);
	}

	@Override
	public void stop() throws AgentException {
		status.set(State.STOPPED);
	}

	@Override
	public State getStatus() {
		return status.get();
	}

	protected void changeState(State from, State to) throws AgentException {
		if (!status.compareAndSet(from, to)) {
			throw new AgentException(this + " cannot go to " + to + " from " + status.get());
		}
	}

}
