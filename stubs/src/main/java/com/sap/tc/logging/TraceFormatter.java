// Stand-in for the engine's logging library: a one-line-per-record formatter driven by a pattern like "%d [%t] %10s %m".
package com.sap.tc.logging;

import java.text.SimpleDateFormat;

/**
 * Pattern fields: %d time, %t thread, %s severity, %l location, %m message, %% a percent sign.
 * A width may stand between '%' and the letter: %10s pads to 10 on the left, %-10s on the right.
 * The stack trace of a throwable follows the line.
 */
public class TraceFormatter extends Formatter {

	private static final String DEFAULT_PATTERN = "%d [%t] %10s %m";

	private final String mm_pattern;
	private final SimpleDateFormat mm_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public TraceFormatter() {
		this(null);
	}

	public TraceFormatter(String pattern) {
		mm_pattern = pattern != null ? pattern : DEFAULT_PATTERN;
	}

	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder(128);
		int n = mm_pattern.length();
		for (int i = 0; i < n; i++) {
			char c = mm_pattern.charAt(i);
			if (c != '%' || i + 1 == n) {
				sb.append(c);
				continue;
			}
			int start = i;
			int j = i + 1;
			boolean left = false;
			if (mm_pattern.charAt(j) == '-') {
				left = true;
				j++;
			}
			int width = 0;
			while (j < n && Character.isDigit(mm_pattern.charAt(j))) {
				width = width * 10 + (mm_pattern.charAt(j) - '0');
				j++;
			}
			String field = j < n ? field(mm_pattern.charAt(j), record) : null;
			if (field == null) { // not a field: copied as it stands
				sb.append(mm_pattern, start, Math.min(j + 1, n));
			} else {
				if (!left)
					pad(sb, width - field.length());
				sb.append(field);
				if (left)
					pad(sb, width - field.length());
			}
			i = j;
		}
		sb.append(NL);
		if (record.getMsgException() != null)
			sb.append(stackTrace(record.getMsgException()));
		return sb.toString();
	}

	private String field(char c, LogRecord record) {
		switch (c) {
			case 'd' :
				return mm_dateFormat.format(record.getTime());
			case 't' :
				return record.getThreadName();
			case 's' :
				return Severity.toString(record.getSeverity());
			case 'l' :
				return record.getLocationName();
			case 'm' :
				return record.getMessage() == null ? "" : record.getMessage();
			case '%' :
				return "%";
			default :
				return null;
		}
	}

	private static void pad(StringBuilder sb, int count) {
		for (int i = 0; i < count; i++)
			sb.append(' ');
	}
}
