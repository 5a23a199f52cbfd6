// Stand-in for the engine's logging library: writes each record as one <record> XML element on its own line.
package com.sap.tc.logging;

import java.text.SimpleDateFormat;

/**
 * <record id=".." time=".." severity=".." location=".." thread=".."><message>..</message>
 * <exception>stack trace</exception></record>, the exception element only for a throwable.
 */
public class XMLFormatter extends Formatter {

	private final SimpleDateFormat mm_dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	public synchronized String format(LogRecord record) {
		StringBuilder sb = new StringBuilder(200);
		sb.append("<record id=\"").append(record.getId());
		sb.append("\" time=\"").append(mm_dateFormat.format(record.getTime()));
		sb.append("\" severity=\"").append(Severity.toString(record.getSeverity()));
		sb.append("\" location=\"");
		escape(sb, record.getLocationName());
		sb.append("\" thread=\"");
		escape(sb, record.getThreadName());
		sb.append("\"><message>");
		escape(sb, record.getMessage());
		sb.append("</message>");
		if (record.getMsgException() != null) {
			sb.append("<exception>");
			escape(sb, stackTrace(record.getMsgException()));
			sb.append("</exception>");
		}
		sb.append("</record>").append(NL);
		return sb.toString();
	}

	private static void escape(StringBuilder sb, String text) {
		if (text == null)
			return;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&' :
					sb.append("&amp;");
					break;
				case '<' :
					sb.append("&lt;");
					break;
				case '>' :
					sb.append("&gt;");
					break;
				case '"' :
					sb.append("&quot;");
					break;
				case '\r' :
					sb.append("&#13;");
					break;
				default :
					// other control characters are not allowed in XML 1.0
					if (c < 0x20 && c != '\n' && c != '\t')
						sb.append('?');
					else
						sb.append(c);
			}
		}
	}
}
