// Stand-in for the engine's logging library: a destination that writes the records of the locations it is attached to.
package com.sap.tc.logging;

import java.nio.charset.Charset;

/**
 * Writes a record when its severity reaches the log's own effective severity (ALL by default),
 * with its formatter. Flushes after every record while auto flush is on (the default).
 */
public abstract class Log {

	private String mm_name;
	private volatile int mm_severity = Severity.ALL;
	private volatile Charset mm_charset;
	private volatile boolean mm_autoFlush = true;
	private final Formatter mm_formatter;

	protected Log(Formatter formatter) {
		mm_formatter = formatter != null ? formatter : new TraceFormatter();
	}

	public String getName() {
		return mm_name;
	}

	public void setName(String name) {
		mm_name = name;
	}

	public void setEffectiveSeverity(int severity) {
		mm_severity = severity;
	}

	/**
	 * Null keeps the log's default (UTF-8 for files, the platform's for the console).
	 */
	public void setEncoding(String encoding) {
		if (encoding != null && !isSupported(encoding))
			throw new IllegalArgumentException("Unsupported encoding: " + encoding);
		mm_charset = encoding == null ? null : Charset.forName(encoding);
	}

	public void setAutoFlush(boolean autoFlush) {
		mm_autoFlush = autoFlush;
	}

	boolean isAutoFlush() {
		return mm_autoFlush;
	}

	Charset getCharset(Charset defaultCharset) {
		Charset cs = mm_charset;
		return cs != null ? cs : defaultCharset;
	}

	static boolean isSupported(String encoding) {
		try {
			return Charset.isSupported(encoding);
		} catch (IllegalArgumentException e) { // an illegal charset name
			return false;
		}
	}

	/**
	 * Called by Location for each record that reaches this log.
	 */
	synchronized void write(LogRecord record) {
		if (record.getSeverity() < mm_severity)
			return;
		writeText(mm_formatter.format(record));
	}

	protected abstract void writeText(String text);

	public String toString() {
		return getClass().getSimpleName() + " " + mm_name;
	}
}
