// Stand-in for the engine's logging library: a log that writes to the console (standard error).
package com.sap.tc.logging;

import java.nio.charset.Charset;

/**
 * Writes to System.err, so that programs whose results go to standard output keep them apart.
 */
public class ConsoleLog extends Log {

	public ConsoleLog() {
		this(null);
	}

	public ConsoleLog(Formatter formatter) {
		super(formatter);
	}

	protected void writeText(String text) {
		byte[] bytes = text.getBytes(getCharset(Charset.defaultCharset()));
		System.err.write(bytes, 0, bytes.length);
		if (isAutoFlush())
			System.err.flush();
	}
}
