package com.sap.smd.log;

import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogRecord;

/**
 * This is a helper class to use the logger which use the configuration of the
 * agent for the System logs, but allows to log on the console or the file or
 * both
 */
public class SMDSystemLogger {
	/**
	 * Destinations are bit flags: 1 is file, 2 is console, and 1 | 2 = 3 is both. Any other value
	 * logs nothing.
	 */
	public static int LOCATION_FILELOG = 1;

	public static int LOCATION_CONSOLELOG = 2;

	protected static volatile Location mm_loc = null;

	private static Location mm_locConsole = null;

	/**
	 * To allow to use the console to display the logs without
	 * logConfiguration.xml configuration file
	 */
	private static boolean mm_modeNoLogconfigurationFile = false;

	/**
	 * Must be called before the first logging call. init() runs only while mm_loc is null, so
	 * calling this later does not change the chosen locations.
	 */
	public static void setModeNoLogConfigurationFile() {
		mm_modeNoLogconfigurationFile = true;
	}

	/**
	 * Sets both locations once. In no-configuration mode, file and console share one location with
	 * a console log attached, so every destination prints to the console. With the agent present,
	 * both /SMDlogger/System and /SMDlogger/SystemConsole must exist. Without the agent, both fall
	 * back to the location named SMDLogger.LOGGER_NAME.
	 */
	private static synchronized void init() {
		if (mm_loc != null)
			return;
		// specific the test functionality available to set a logger wihtout configuration file
		if (mm_modeNoLogconfigurationFile) {
			// this is an example of use to define a logger without log
			// configuration file
			Location loc = Location.getLocation(SMDLogger.LOGGER_NAME);
			// configure the severity filters
			// see description of the method setEffectiveSeverity
			loc.setEffectiveSeverity(100);
			loc.setMaximumSeverity(100);
			loc.setMinimumSeverity(100);
			// add a console log to enable console logging
			loc.addLog(new ConsoleLog());
			mm_locConsole = loc;
			mm_loc = loc;
		} else {
			try {
				// test the agent is available
				Class.forName("com.sap.smd.agent.SMDAgent", false, SMDPlugginLogger.class.getClassLoader());

				Location loc = SMDLoggerConfigurator.getInstance().getLocation("/SMDlogger/System");
				if (loc == null)
					throw new RuntimeException("Error to get the location /SMDlogger/System");
				mm_locConsole = SMDLoggerConfigurator.getInstance().getLocation("/SMDlogger/SystemConsole");
				if (mm_locConsole == null)
					throw new RuntimeException("Error to get the location /SMDlogger/SystemConsole");
				// set the same configuration (logger SMDLogger is used by the class SMDLogger)
				SMDLogger.setLocation(loc);
				mm_loc = loc;
			} catch (ClassNotFoundException e) {
				mm_locConsole = Location.getLocation(SMDLogger.LOGGER_NAME);
				mm_loc = Location.getLocation(SMDLogger.LOGGER_NAME);
			}
		}
	}

	public static void log(int severity, String msg) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(msg, LOCATION_FILELOG, severity);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void info(String msg) {
		info(msg, LOCATION_FILELOG);
	}

	public static void warning(String msg) {
		warning(msg, LOCATION_FILELOG);
	}

	public static void error(String msg) {
		error(msg, LOCATION_FILELOG);
	}

	public static void fatal(String msg) {
		fatal(msg, LOCATION_FILELOG);
	}

	public static void fatal(String msg, Throwable e) {
		fatal(msg, e, LOCATION_FILELOG);
	}

	public static void debug(String msg) {
		debug(msg, LOCATION_FILELOG);
	}

	public static void exception(String msg, Throwable e) {
		exception(msg, e, LOCATION_FILELOG);
	}

	public static boolean canLog(int severity) {
		return canLog(severity, LOCATION_FILELOG);
	}

	// destination

	public static void info(String msg, int destination) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(msg, destination, 300);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void warning(String msg, int destination) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(msg, destination, 400);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void error(String msg, int destination) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(msg, destination, 500);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void fatal(String msg, int destination) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(msg, destination, 600);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void fatal(String msg, Throwable e, int destination) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = exceptionT(msg, e, destination, 600);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	public static void exception(String msg, Throwable e, int destination) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = exceptionT(msg, e, destination, 500);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	/**
	 * Filtering uses the file location's severity for every destination. For both destinations,
	 * the console gets only a short notice at info level 300 and the file gets the full trace. The
	 * shared millisecond ID lets a reader match the two entries. Only the file record is returned.
	 */
	static LogRecord exceptionT(String msg, Throwable e, int destination, int severity) {
		if (!canLog(severity))
			return null;
		if (destination == LOCATION_CONSOLELOG) {
			return mm_locConsole.traceThrowableT(severity, msg, e);
		}
		if (destination == LOCATION_FILELOG) {
			return mm_loc.traceThrowableT(severity, msg, e);
		}
		if (destination == (LOCATION_FILELOG | LOCATION_CONSOLELOG)) {
			String id = "[Exception ID: " + System.currentTimeMillis() + " ] ";

			mm_locConsole.logT(300, "Exception occured. Please check log files." + id);
			return mm_loc.traceThrowableT(severity, id + msg, e);
		}
		return null;
	}

	public static void debug(String msg, int destination) {
		if (mm_loc == null) {
			init();
		}
		LogRecord lr = logT(msg, destination, 100);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	/**
	 * There is no init check here because canLog(severity) inside exceptionT initializes on first
	 * use.
	 */
	public static void debug(String msg, Throwable e) {
		LogRecord lr = exceptionT(msg, e, LOCATION_FILELOG, 100);
		// log asynchronous
		LogRecordCache.get().addlogRecord(lr);
	}

	/**
	 * Answers only for single destinations. The combined value 3 returns false.
	 */
	public static boolean canLog(int severity, int destination) {
		if (mm_loc == null) {
			init();
		}
		if (destination == LOCATION_CONSOLELOG) {
			return mm_locConsole.beLogged(severity);
		}
		if (destination == LOCATION_FILELOG) {
			return mm_loc.beLogged(severity);
		}
		return false;
	}

	/**
	 * The severity check always consults the file location, even for console-only output. For both
	 * destinations, the console copy is written at info level 300 whatever severity was requested,
	 * and only the file record is returned.
	 */
	static LogRecord logT(String msg, int destination, int severity) {
		if (!canLog(severity))
			return null;
		if (destination == LOCATION_CONSOLELOG) {
			return mm_locConsole.logT(severity, msg);
		}
		if (destination == LOCATION_FILELOG) {
			return mm_loc.logT(severity, msg);
		}
		if (destination == (LOCATION_FILELOG | LOCATION_CONSOLELOG)) {
			mm_locConsole.logT(300, msg);
			return mm_loc.logT(severity, msg);
		}
		return null;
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
		if (mm_loc == null) {
			init();
		}
		return mm_loc;
	}

	public static void main(String[] args) {
		SMDSystemLogger.info("test");
		SMDSystemLogger.info("test", LOCATION_CONSOLELOG);
		SMDSystemLogger.info("test", LOCATION_FILELOG);
		SMDSystemLogger.info("test", LOCATION_CONSOLELOG | LOCATION_FILELOG);
	}
}
