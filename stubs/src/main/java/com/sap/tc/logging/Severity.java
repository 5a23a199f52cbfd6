// Stand-in for the engine's logging library: the severity scale (100 debug ... 600 fatal) and its names.
package com.sap.tc.logging;

/**
 * Severities are plain ints; a record is logged when its severity is at least the effective
 * severity of its location. ALL lets everything through, NONE nothing.
 */
public class Severity {

	public static final int ALL = 0;
	public static final int DEBUG = 100;
	public static final int PATH = 200;
	public static final int INFO = 300;
	public static final int WARNING = 400;
	public static final int ERROR = 500;
	public static final int FATAL = 600;
	public static final int NONE = 701;

	private static final int[] VALUES = { ALL, DEBUG, PATH, INFO, WARNING, ERROR, FATAL, NONE };
	private static final String[] NAMES = { "ALL", "DEBUG", "PATH", "INFO", "WARNING", "ERROR", "FATAL", "NONE" };

	/**
	 * The name of a severity on the scale ("INFO"), or the number itself for any other value.
	 */
	public static String toString(int severity) {
		for (int i = 0; i < VALUES.length; i++) {
			if (VALUES[i] == severity)
				return NAMES[i];
		}
		return String.valueOf(severity);
	}

	/**
	 * Reads what toString writes: a name of the scale (any case) or a number.
	 */
	public static int parse(String text) {
		String s = text.trim();
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equalsIgnoreCase(s))
				return VALUES[i];
		}
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Not a severity: " + text);
		}
	}
}
