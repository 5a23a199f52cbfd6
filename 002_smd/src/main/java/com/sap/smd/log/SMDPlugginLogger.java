/*
 * Builds log records through the SAP logging API and hands most of them to LogRecordCache for
 * queued output. Every entry point first makes sure the shared Location mm_loc exists, creating it
 * on first use in init(). A named location is looked up through SMDLoggerConfigurator, and mm_loc
 * is used when the name is null or unknown. Records are made only when the chosen location accepts
 * the severity. Otherwise null is passed on or returned. The lr* variants return the record to the
 * caller instead of queueing it.
 */
package com.sap.smd.log;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;

/**
 * This is a helper class to use a logger which use the log configurations from
 * the agent
 */
public class SMDPlugginLogger {

	/**
	 * Default location shared by every method. It stays null until init() succeeds, and each
	 * caller tests it before use.
	 */
	protected static Location mm_loc = null;
	
	/**
	 * If the agent class can be found, the location comes from the agent's configurator. If not, a
	 * plain location under SMDLogger.LOGGER_NAME is used. A thrown RuntimeException leaves mm_loc
	 * null, so the next call tries init() again.
	 */
	private static void init(){
		
		// Class.forName with initialize=false only checks that the class is present, without
		// running its static initializers.
		try {
			// test the agent is available
			Class.forName("com.sap.smd.agent.SMDAgent", false, SMDPlugginLogger.class.getClassLoader());
		
			mm_loc = SMDLoggerConfigurator.getInstance().getLocation("/SMDlogger/AgentApp");
			if(mm_loc==null) throw new RuntimeException("Error to get the location /SMDlogger/AgentApp");
		} catch (ClassNotFoundException e) {
			// Reached only when the agent class is absent. This fallback location carries whatever
			// configuration the logging library holds for that name.
			mm_loc = Location.getLocation(SMDLogger.LOGGER_NAME);
		} 
	}

	/**
	 * The severity is passed straight to the Location. Named methods use fixed values: debug 100,
	 * path 200, info 300, warning 400, error 500 and fatal 600.
	 */
	public static void log(String locationName, int severity, String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(locationName, msg, severity);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	/**
	 * Returns the record built by logT without queueing it. The result is null when the severity
	 * is filtered out.
	 */
	public static LogRecord lrLog(String locationName, int severity, String msg) {
		if (mm_loc == null) {
			init();
		}
		return logT(locationName, msg, severity);
	}

	public static void path(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(locationName, msg, 200);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void info(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(locationName, msg, 300);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void warning(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(locationName, msg, 400);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void error(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(locationName, msg, 500);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void fatal(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(locationName, msg, 600);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void exception(String locationName, String msg, Throwable e) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = exceptionT(locationName, msg, e, 500);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void debug(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(locationName, msg, 100);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	/**
	 * This has no null check of its own, but _logintern runs init() itself before using mm_loc.
	 */
	public static void debug(String locationName, String msg, Throwable e) {
		LogRecord lr = exceptionT(locationName, msg, e, 100);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	/**
	 * Unlike _logintern, an unknown name returns false here instead of falling back to mm_loc. A
	 * caller may therefore see false even though a log call with the same name would still be
	 * written to mm_loc.
	 */
	public static boolean canLog(String locationName, int severity) {
		Location location = SMDLoggerConfigurator.getInstance().getLocation(locationName);
		if (location == null)
			return false;
		return location.beLogged(severity);
	}

	public static void entering(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		_entering(locationName, msg);
	}

	public static LogRecord lrEntering(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		return _entering(locationName, msg);
	}

	public static void exiting(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		_exiting(locationName, msg);
	}

	public static LogRecord lrExiting(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		return _exiting(locationName, msg);
	}

	/**
	 * A null location name makes _logintern use mm_loc directly.
	 */
	public static void path(String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(null, msg, 200);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void debug(String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(null, msg, 100);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void debug(String msg, Throwable e) {
		LogRecord lr = exceptionT(null, msg, e, 100);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static boolean canLog(int severity) {
		if (mm_loc == null) {
			init();
		}
		return mm_loc.beLogged(severity);
	}

	public static void log(int severity, String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(null, msg, severity);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void info(String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(null, msg, 300);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void warning(String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(null, msg, 400);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void error(String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(null, msg, 500);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void fatal(String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(null, msg, 600);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void exception(String msg, Throwable e) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = exceptionT(null, msg, e, 500);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	/**
	 * The same as exception(msg, e), but with a caller-chosen severity instead of 500.
	 */
	public static void exception(int severity, String msg, Throwable e) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = exceptionT(null, msg, e, severity);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);

	}

	/**
	 * Returns the throwable record to the caller instead of queueing it.
	 */
	public static LogRecord lrException(String locationName, String msg, Throwable e, int severity) {
		if (mm_loc == null) {
			init();
		}
		return exceptionT(locationName, msg, e, severity);
	}

	public static void entering(String msg) {
		if (mm_loc == null) {
			init();
		}
		_entering(null, msg);
	}

	public static void exiting(String msg) {
		if (mm_loc == null) {
			init();
		}
		_exiting(null, msg);
	}

	/**
	 * Goes through the same filtering as logT, but traceThrowableT also records the throwable.
	 */
	private static LogRecord exceptionT(String locationName, String msg, Throwable e, int severity) {
		return _logintern(locationName, msg, severity, true, e);
	}

	private static LogRecord logT(String locationName, String msg, int severity) {
		return _logintern(locationName, msg, severity, false, null);
	}

	/**
	 * Resolves the target location, then filters by severity. For example, with severity 100 on a
	 * location that does not accept 100, no record is created and null is returned.
	 */
	private static LogRecord _logintern(String locationName, String msg, int severity, boolean traceThrowable,
			Throwable e) {
		if (mm_loc == null) {
			init();
		}
		Location location = mm_loc;
		// A name the configurator does not know falls back to mm_loc, so a mistyped name still
		// logs to the default location.
		if (locationName != null) {
			location = SMDLoggerConfigurator.getInstance().getLocation(locationName);
			if (location == null)
				location = mm_loc;
		}
		if (location.beLogged(severity)) {
			if (traceThrowable)
				return location.traceThrowableT(severity, msg, e);
			else
				return location.logT(severity, msg);
		} else
			return null;
	}

	/**
	 * The message goes in as the single element of the entering arguments array. This record is
	 * written directly and never goes through LogRecordCache.
	 */
	private static LogRecord _entering(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		Location location = mm_loc;
		if (locationName != null) {
			location = SMDLoggerConfigurator.getInstance().getLocation(locationName);
			if (location == null)
				location = mm_loc;
		}
		return location.entering(new Object[] { msg });
	}

	private static LogRecord _exiting(String locationName, String msg) {
		if (mm_loc == null) {
			init();
		}
		Location location = mm_loc;
		if (locationName != null) {
			location = SMDLoggerConfigurator.getInstance().getLocation(locationName);
			if (location == null)
				location = mm_loc;
		}
		// The message is passed to exiting as its result value.
		return location.exiting(msg);
	}

	/**
	 * Exercises SMDSystemLogger, not this class: once with the default file destination, then with
	 * the console, the file, and both combined with a bitwise OR.
	 */
	public static void main(String[] args) {
		SMDSystemLogger.info("test");
		SMDSystemLogger.info("test", SMDSystemLogger.LOCATION_CONSOLELOG);
		SMDSystemLogger.info("test", SMDSystemLogger.LOCATION_FILELOG);
		SMDSystemLogger.info("test", SMDSystemLogger.LOCATION_CONSOLELOG | SMDSystemLogger.LOCATION_FILELOG);
	}

	/**
	 * Get the Location object to check the configuration of the Logger or to
	 * log the path
	 * 
	 * @return Location to check the configuration of the Logger or to log the
	 *         path
	 *         
	 * @see com.sap.tc.logging  
	 */
	public static Location getLocation() {
		// Triggers the same lazy init() as the log methods, so callers always receive the location
		// the log calls use.
		if (mm_loc == null) {
			init();
		}
		return mm_loc;
	}
}
