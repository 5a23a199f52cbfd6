// Stand-in for the engine's logging library: one logged entry (id, time, location, severity, message, throwable).
package com.sap.tc.logging;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Created by a Location for each entry that passes its severity; never changed afterwards.
 */
public class LogRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	// ids are unique across processes (random high half) and within one (counter)
	private static final long ID_BASE = UUID.randomUUID().getMostSignificantBits();
	private static final AtomicLong ID_SEQ = new AtomicLong();

	private final UUID mm_id;
	private final long mm_time;
	private final String mm_location;
	private final int mm_severity;
	private final String mm_message;
	private final Throwable mm_exception;
	private final String mm_thread;

	LogRecord(String location, int severity, String message, Throwable exception) {
		mm_id = new UUID(ID_BASE, ID_SEQ.incrementAndGet());
		mm_time = System.currentTimeMillis();
		mm_location = location;
		mm_severity = severity;
		mm_message = message;
		mm_exception = exception;
		mm_thread = Thread.currentThread().getName();
	}

	public UUID getId() {
		return mm_id;
	}

	public Date getTime() {
		return new Date(mm_time);
	}

	public String getLocationName() {
		return mm_location;
	}

	public int getSeverity() {
		return mm_severity;
	}

	/**
	 * The message as given, without the throwable (see getMsgException).
	 */
	public String getMessage() {
		return mm_message;
	}

	/**
	 * The throwable of a traceThrowableT entry, null for the others.
	 */
	public Throwable getMsgException() {
		return mm_exception;
	}

	public String getThreadName() {
		return mm_thread;
	}

	public String toString() {
		return Severity.toString(mm_severity) + " " + mm_location + ": " + mm_message;
	}
}
