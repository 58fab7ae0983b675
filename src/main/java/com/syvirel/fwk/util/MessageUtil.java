package com.syvirel.fwk.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Forms messages from a resource bundle, by key, with their arguments.
 */
public class MessageUtil {

	/**
	 * @param bundle the base name of the resource bundle
	 * @param key the key of the message in the bundle
	 * @param args the arguments of the message, numbered from {0}
	 * @return the formed message
	 */
	public static String formMessage(String bundle, String key, Object... args) {
		return MessageFormat.format(ResourceBundle.getBundle(bundle).getString(key), args);
	}

	/**
	 * @return a log record at the given level whose message is formed from the bundle
	 */
	public static LogRecord logRecord(Level level, Throwable thrown, String bundle, String key, Object... args) {
		LogRecord record = new LogRecord(level, formMessage(bundle, key, args));
		record.setThrown(thrown);
		return record;
	}

}
