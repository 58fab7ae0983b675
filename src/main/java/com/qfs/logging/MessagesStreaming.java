package com.qfs.logging;

import java.util.logging.Logger;

/**
 * Logger of the streaming module. Its records carry keys of the <code>streaming</code> resource
 * bundle, which the log handlers turn into messages with the record's arguments.
 */
public class MessagesStreaming {

	/** Name of the resource bundle holding the streaming messages */
	public static final String BUNDLE = "streaming";

	public static Logger getLogger() {
		return Logger.getLogger("com.qfs.streaming", BUNDLE);
	}

}
