// Stand-in for the engine's logging library: a machine-readable formatter, one '#'-separated line per record.
package com.sap.tc.logging;

import java.text.SimpleDateFormat;

/**
 * Line layout: #id#time#severity#location#thread#message#stack trace#. Within a field '\' is
 * written "\\", '#' "\#", a line break "\n" and a carriage return "\r".
 */
public class ListFormatter extends Formatter {

	private final SimpleDateFormat mm_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder(160);
		sb.append('#');
		field(sb, record.getId().toString());
		field(sb, mm_dateFormat.format(record.getTime()));
		field(sb, Severity.toString(record.getSeverity()));
		field(sb, record.getLocationName());
		field(sb, record.getThreadName());
		field(sb, record.getMessage());
		field(sb, record.getMsgException() == null ? null : stackTrace(record.getMsgException()));
		sb.append(NL);
		return sb.toString();
	}

	private static void field(StringBuilder sb, String text) {
		if (text != null) {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '\\' || c == '#')
					sb.append('\\').append(c);
				else if (c == '\n')
					sb.append("\\n");
				else if (c == '\r')
					sb.append("\\r");
				else
					sb.append(c);
			}
		}
		sb.append('#');
	}
}
