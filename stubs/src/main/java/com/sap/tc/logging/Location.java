// Stand-in for the engine's logging library: named trace locations in a hierarchy, with severities and attached logs.
package com.sap.tc.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One object per name ("com.sap.smd.server", "/SMDlogger/System"); '.' and '/' both separate the
 * levels, and the root is the empty name. A location without an effective severity of its own
 * takes its parent's (the root's is INFO); the result is then held between the location's minimum
 * and maximum severity. A record that passes is written to the location's logs and to the public
 * logs of all its ancestors, each log once.
 */
public class Location {

	private static final int PUBLIC = 0;
	private static final int PRIVATE = 1;
	private static final int LOCAL = 2;

	private static final Map<String, Location> mm_locations = new HashMap<String, Location>();

	private final String mm_name;
	private final Location mm_parent;
	private volatile int mm_severity = -1; // -1: inherited from the parent
	private volatile int mm_minSeverity = Severity.ALL;
	private volatile int mm_maxSeverity = Severity.NONE;
	private volatile String mm_bundleName;
	private final List<Attached> mm_logs = new CopyOnWriteArrayList<Attached>();

	private static class Attached {
		final Log log;
		final int type;

		Attached(Log log, int type) {
			this.log = log;
			this.type = type;
		}
	}

	private Location(String name, Location parent) {
		mm_name = name;
		mm_parent = parent;
		if (parent == null)
			mm_severity = Severity.INFO;
	}

	/**
	 * The location of this name, created with its ancestors on first use. Null or "" is the root.
	 */
	public static Location getLocation(String name) {
		if (name == null)
			name = "";
		synchronized (mm_locations) {
			Location loc = mm_locations.get(name);
			if (loc == null) {
				Location parent = name.length() == 0 ? null : getLocation(parentName(name));
				loc = new Location(name, parent);
				mm_locations.put(name, loc);
			}
			return loc;
		}
	}

	private static String parentName(String name) {
		int i = Math.max(name.lastIndexOf('.'), name.lastIndexOf('/'));
		return i <= 0 ? "" : name.substring(0, i);
	}

	public String getName() {
		return mm_name;
	}

	public void setEffectiveSeverity(int severity) {
		mm_severity = severity;
	}

	public int getEffectiveSeverity() {
		int s = mm_severity >= 0 ? mm_severity : mm_parent.getEffectiveSeverity();
		if (s > mm_maxSeverity)
			s = mm_maxSeverity;
		if (s < mm_minSeverity)
			s = mm_minSeverity;
		return s;
	}

	/**
	 * The effective severity is never above this one.
	 */
	public void setMaximumSeverity(int severity) {
		mm_maxSeverity = severity;
	}

	/**
	 * The effective severity is never below this one.
	 */
	public void setMinimumSeverity(int severity) {
		mm_minSeverity = severity;
	}

	public void setResourceBundleName(String name) {
		mm_bundleName = name;
	}

	public boolean beLogged(int severity) {
		int effective = getEffectiveSeverity();
		return effective < Severity.NONE && severity >= effective;
	}

	public boolean beInfo() {
		return beLogged(Severity.INFO);
	}

	/**
	 * Writes to this location's logs, and the descendants' records too.
	 */
	public void addLog(Log log) {
		attach(log, PUBLIC);
	}

	/**
	 * Writes only the records logged on this location itself.
	 */
	public void addPrivateLog(Log log) {
		attach(log, PRIVATE);
	}

	/**
	 * Writes only the records logged on this location itself.
	 */
	public void addLocalLog(Log log) {
		attach(log, LOCAL);
	}

	private synchronized void attach(Log log, int type) {
		if (log == null)
			throw new IllegalArgumentException("log is null");
		removeLog(log);
		mm_logs.add(new Attached(log, type));
	}

	/**
	 * A copy: the caller may remove logs while going through it.
	 */
	public Collection<Log> getLogs() {
		List<Log> result = new ArrayList<Log>();
		for (Attached a : mm_logs)
			result.add(a.log);
		return result;
	}

	public synchronized void removeLog(Log log) {
		for (Attached a : mm_logs) {
			if (a.log == log)
				mm_logs.remove(a);
		}
	}

	public LogRecord logT(int severity, String msg) {
		return log(severity, msg, null);
	}

	public LogRecord traceThrowableT(int severity, String msg, Throwable exc) {
		return log(severity, msg, exc);
	}

	/**
	 * A PATH record "Entering method with [args]".
	 */
	public LogRecord entering(Object[] args) {
		String msg = "Entering method";
		if (args != null && args.length > 0)
			msg += " with " + Arrays.asList(args);
		return log(Severity.PATH, msg, null);
	}

	/**
	 * A PATH record "Exiting method with result".
	 */
	public LogRecord exiting(Object result) {
		return log(Severity.PATH, "Exiting method with " + result, null);
	}

	/**
	 * Null when the severity is not logged here.
	 */
	private LogRecord log(int severity, String msg, Throwable exc) {
		if (!beLogged(severity))
			return null;
		LogRecord record = new LogRecord(mm_name, severity, msg, exc);
		Map<Log, Log> written = new IdentityHashMap<Log, Log>();
		for (Attached a : mm_logs)
			write(a.log, record, written);
		for (Location loc = mm_parent; loc != null; loc = loc.mm_parent) {
			for (Attached a : loc.mm_logs) {
				if (a.type == PUBLIC)
					write(a.log, record, written);
			}
		}
		return record;
	}

	private static void write(Log log, LogRecord record, Map<Log, Log> written) {
		if (written.put(log, log) == null)
			log.write(record);
	}

	public String toString() {
		return "Location " + mm_name;
	}
}
