package com.sap.smd.log;

import com.sap.tc.logging.LogRecord;

import java.util.Date;

/**
 * Simplified copy of a LogRecord for messages - unlike the LogRecord it does
 * not hold references to other objects.
 * 
 * 
 */
public class LogRecordItem {
	private int logRecordSeverity;

	public int getLogRecordSeverity() {
		return logRecordSeverity;
	}

	private String logRecordId;
	private String logRecordPath;
	private String logRecordLocation;
	private String logRecordMessage;
	private long logRecordTS = 0;
	private Date logRecordDateTime;
	private String exceptionClassName;

	private String exceptionText;

	/**
	 * Constructs a new item based on the given event record.
	 * 
	 * @param lr
	 *            LogRecord
	 */
	public LogRecordItem(LogRecord lr) {
		// Values are copied out here, so the item does not retain the LogRecord itself.
		logRecordId = lr.getId().toString();
		logRecordTS = lr.getTime().getTime();
		
		SMDLoggerConfigurator configurator = SMDLoggerConfigurator.getInstance();
		// The path is the configured trace destination at construction time, not a property of the
		// record.
		logRecordPath = configurator.getAllTracesDestinationPath();

		logRecordLocation = lr.getLocationName();
		logRecordDateTime = lr.getTime();
		logRecordSeverity = lr.getSeverity();
		// The class name comes from the innermost cause, while exceptionText covers the whole
		// chain. With no exception the class name is "Error (no exception)" and the text is empty.
		Throwable rootEx = getRootCause(lr.getMsgException());

		exceptionClassName = rootEx != null ? rootEx.getClass().getName() : "Error (no exception)";
		exceptionText = getMessages(lr.getMsgException());

		logRecordMessage = lr.getMessage();
	}

	/**
	 * @return Date DateTime of the LR
	 */
	public Date getLogRecordDateTime() {
		return logRecordDateTime;
	}

	/**
	 * @return String the exception text
	 */
	public String getExceptionText() {
		return exceptionText;
	}

	/**
	 * @return String the log record Id
	 */
	public String getLogRecordId() {
		return logRecordId;
	}

	/**
	 * @return String the log file path of the item
	 */
	public String getLogRecordPath() {
		return logRecordPath;
	}

	/**
	 * @return String The logged Location
	 */
	public String getLogRecordLocation() {
		return logRecordLocation;
	}

	/**
	 * @return String The logged message
	 */
	public String getLogRecordMessage() {
		return logRecordMessage;
	}

	/**
	 * @return the LR timestamp.
	 */
	public long getLogRecordTS() {
		return logRecordTS;
	}

	/**
	 * @return String The class of the exception that is associated to the LR
	 */
	public String getExceptionClassName() {
		return exceptionClassName;
	}

	/**
	 * Return the innermost cause of the Throwable t
	 * 
	 * @param t
	 *            to get the root cause for
	 * @return Throwable the root cause
	 */
	private static Throwable getRootCause(Throwable t) {
		// Follows getCause to the end, so A caused by B caused by C gives C. Null in gives null.
		if (t == null) {
			return null;
		}
		if (t.getCause() != null) {
			return getRootCause(t.getCause());
		} else
			return t;
	}

	/**
	 * Get a acc String buffer of all error messages for a throwable
	 * 
	 * @param e
	 *            the Throwable
	 * @return the error messages as String
	 */
	private static String getMessages(final Throwable e) {
		// Renders the chain from outer to inner, joined by " > ", each link as class:message. For
		// example, IllegalStateException("save failed") wrapping IOException("disk full") thrown
		// in write() at Foo.java:42 gives "java.lang.IllegalStateException:save failed >
		// java.io.IOException:disk full <Foo.java:42:write()>".
		String tokenNext;
		StringBuffer buff;
		StackTraceElement stackElement;

		if (e == null)
			return "";
		if (e.getCause() != null) // not the root cause
		{
			buff = new StringBuffer().append(e.getClass().getName());

			buff.append(":").append(e.getMessage() == null ? e.toString() : e.getMessage());

			tokenNext = getMessages(e.getCause());
			// If the outer text already ends with the rendered cause, the cause is dropped rather
			// than repeated.
			if (buff.toString().endsWith(tokenNext))// don't add the same message
				// twice!
			{
				return buff.toString();
			}
			if (e.getCause().getClass().getName().equals(tokenNext)) // don't
			// add the
			// name of
			// the
			// next
			// class
			// :-)
			{
				return new StringBuffer().append(buff).append(" > ").append(tokenNext).toString();
			}
			// The cause text already starts with its class name, so it is appended without a
			// second class prefix.
			if (tokenNext.startsWith(e.getCause().getClass().getName()))// don't
			// add
			// the
			// name of
			// the
			// next
			// class
			// twice
			{
				return new StringBuffer().append(buff).append(" > ").append(tokenNext).toString();
			}
			return buff.append(" > ").append(e.getCause().getClass().getName()).append(":").append(tokenNext)
					.toString();
		}
		// root cause - provide some stack trace info
		StackTraceElement[] trace = e.getStackTrace();
		if (trace.length == 0)
			return e.getMessage() == null ? e.toString() : e.getMessage();
		stackElement = trace[0];
		// Innermost link: its message, or toString() when the message is null, plus the file, line
		// and method of its top stack frame.
		buff = new StringBuffer().append(e.getMessage() == null ? e.toString() : e.getMessage());
		buff.append(" <").append(stackElement.getFileName()).append(":").append(stackElement.getLineNumber()).append(":")
				.append(stackElement.getMethodName()).append("()>");

		return buff.toString();
	}

}
