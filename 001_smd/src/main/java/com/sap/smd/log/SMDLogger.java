/*
 * Static facade that sends each message to a SAP logging Location and, when enabled, copies it to
 * SMDDebugLogger. mm_loc and mm_useDebugLogger are shared by all callers and subclasses, so
 * setLocation or a subclass's static block changes them globally. The debug file has fewer levels
 * than the Location: fatal is copied as error, and path is copied as debug.
 */
package com.sap.smd.log;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

public class SMDLogger {

	public static String LOGGER_NAME = "com.sap.smd.server";

	/**
	 * Initialized from LOGGER_NAME, which is declared above it, so the field order matters.
	 */
	protected static Location mm_loc = Location.getLocation(LOGGER_NAME);

	protected static boolean mm_useDebugLogger = false;

	public static void info(String msg) {
		mm_loc.logT(Severity.INFO, msg);

		// The first copied call creates SMDDebugLogger and opens its files.
		if (mm_useDebugLogger)
			SMDDebugLogger.getInstance().info(msg, null);
	}

	public static void warning(String msg) {
		mm_loc.logT(Severity.WARNING, msg);

		if (mm_useDebugLogger)
			SMDDebugLogger.getInstance().warning(msg, null);
	}

	public static void error(String msg) {
		mm_loc.logT(Severity.ERROR, msg);

		if (mm_useDebugLogger)
			SMDDebugLogger.getInstance().error(msg, null);
	}

	public static void fatal(String msg) {
		mm_loc.logT(Severity.FATAL, msg);

		if (mm_useDebugLogger)
			SMDDebugLogger.getInstance().error(msg, null);
	}

	public static void exception(String msg, Throwable e) {
		// traceThrowableT records the throwable with the message. The copy passes the throwable
		// too, so the debug file gets the stack trace.
		mm_loc.traceThrowableT(Severity.ERROR, msg, e);

		if (mm_useDebugLogger)
			SMDDebugLogger.getInstance().error(msg, e, null);
	}

	public static boolean canLog(int severity) {
		// Reports whether the current location accepts the given severity.
		return mm_loc.beLogged(severity);
	}

	public static Location getLocation() {
		return mm_loc;
	}

	public static void setLocation(Location loc) {
		mm_loc = loc;
	}

	public static void debug(String msg) {
		mm_loc.logT(Severity.DEBUG, msg);

		if (mm_useDebugLogger)
			SMDDebugLogger.getInstance().debug(msg, null);
	}

	public static void debug(String msg, Throwable e) {
		mm_loc.traceThrowableT(Severity.DEBUG, msg, e);

		if (mm_useDebugLogger)
			SMDDebugLogger.getInstance().debug(msg, e, null);
	}

	public static void path(String msg) {
		// PATH has no debug-file level of its own and is written as FINEST.
		mm_loc.logT(Severity.PATH, msg);

		if (mm_useDebugLogger)
			SMDDebugLogger.getInstance().debug(msg, null);
	}

	public static void path(String msg, Throwable e) {
		mm_loc.traceThrowableT(Severity.PATH, msg, e);

		if (mm_useDebugLogger)
			SMDDebugLogger.getInstance().debug(msg, e, null);
	}

	public static void setEnableDebugLogger(boolean enabled) {
		// Global switch read on every call, which affects all classes that use this facade.
		mm_useDebugLogger = enabled;
	}
}
