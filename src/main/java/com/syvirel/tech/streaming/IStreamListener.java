package com.syvirel.tech.streaming;

import java.util.List;

/**
 * Receives the events published on the domains it listens to.
 */
public interface IStreamListener {

	void onEvent(String domain, List<IStreamEvent> events);

}
