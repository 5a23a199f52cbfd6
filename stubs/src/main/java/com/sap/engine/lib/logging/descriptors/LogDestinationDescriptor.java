// Stand-in for the engine's log configuration descriptors: a destination (FileLog or ConsoleLog) as the configuration holds it.
package com.sap.engine.lib.logging.descriptors;

import com.sap.tc.logging.Severity;

/**
 * Type is "FileLog" or "ConsoleLog". For a file: its pattern (path), encoding (null: the log's
 * default), limit in bytes (0: no rotation) and count of files. The effective severity is the
 * log's own filter (ALL unless set).
 */
public class LogDestinationDescriptor {

	private String mm_name;
	private String mm_type;
	private String mm_pattern;
	private String mm_encoding;
	private int mm_limit;
	private int mm_count = 1;
	private int mm_effectiveSeverity = Severity.ALL;
	private LogFormatterDescriptor mm_formatter;

	public String getName() {
		return mm_name;
	}

	public void setName(String name) {
		mm_name = name;
	}

	public String getType() {
		return mm_type;
	}

	public void setType(String type) {
		mm_type = type;
	}

	public String getPattern() {
		return mm_pattern;
	}

	public void setPattern(String pattern) {
		mm_pattern = pattern;
	}

	public String getEncoding() {
		return mm_encoding;
	}

	public void setEncoding(String encoding) {
		mm_encoding = encoding;
	}

	public int getLimit() {
		return mm_limit;
	}

	public void setLimit(int limit) {
		mm_limit = limit;
	}

	public int getCount() {
		return mm_count;
	}

	public void setCount(int count) {
		mm_count = count;
	}

	public int getEffectiveSeverityInt() {
		return mm_effectiveSeverity;
	}

	public void setEffectiveSeverity(int severity) {
		mm_effectiveSeverity = severity;
	}

	public LogFormatterDescriptor getFormatter() {
		return mm_formatter;
	}

	public void setFormatter(LogFormatterDescriptor formatter) {
		mm_formatter = formatter;
	}
}
