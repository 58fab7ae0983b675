/*
 * Checks the agent state machine through an anonymous AAtomicAgent subclass. Start, pause, resume
 * and stop move the agent between STOPPED, STARTED and PAUSED, and each refused change throws
 * AgentException and leaves the state as it was.
 */
package com.syvirel.fwk.impl;

import static org.junit.Assert.*;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent.State;

import org.junit.Test;

public class AAtomicAgentTest {

	private final AAtomicAgent agent = new AAtomicAgent() {
		private static final long serialVersionUID = 1L;

		public String getType() {
			return "TEST";
		}
	};

	@Test
	public void lifeCycle() throws Exception {
		assertEquals(State.STOPPED, agent.getStatus());
		agent.start();
		assertEquals(State.STARTED, agent.getStatus());
		agent.pause();
		assertEquals(State.PAUSED, agent.getStatus());
		agent.resume();
		assertEquals(State.STARTED, agent.getStatus());
		agent.stop();
		// Stopping twice is accepted and leaves the agent stopped.
		agent.stop();
		assertEquals(State.STOPPED, agent.getStatus());
	}

	@Test
	public void refusedChangesKeepTheState() throws Exception {
		assertThrows(AgentException.class, agent::pause);
		assertEquals(State.STOPPED, agent.getStatus());
		agent.start();
		// Resume is refused from STARTED, and so is a second start.
		assertThrows(AgentException.class, agent::resume);
		assertThrows(AgentException.class, agent::start);
		assertEquals(State.STARTED, agent.getStatus());
	}
}
