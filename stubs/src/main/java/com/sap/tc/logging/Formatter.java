// Stand-in for the engine's logging library: turns a log record into the text a log writes.
package com.sap.tc.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class Formatter {

	static final String NL = System.getProperty("line.separator", "\n");

	private String mm_name = getClass().getSimpleName();

	public String getFormatterName() {
		return mm_name;
	}

	public void setFormatterName(String name) {
		mm_name = name;
	}

	/**
	 * The text of one record, ending with a line separator.
	 */
	public abstract String format(LogRecord record);

	static String stackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
