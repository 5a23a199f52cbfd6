// Stand-in for the engine's log configuration descriptors: a formatter (name, type, pattern) as the configuration holds it.
package com.sap.engine.lib.logging.descriptors;

/**
 * Type is "TraceFormatter", "ListFormatter" or "XMLFormatter"; the pattern is for TraceFormatter.
 */
public class LogFormatterDescriptor {

	private String mm_name;
	private String mm_type;
	private String mm_pattern;

	public String getName() {
		return mm_name;
	}

	public void setName(String name) {
		mm_name = name;
	}

	public String getType() {
		return mm_type;
	}

	public void setType(String type) {
		mm_type = type;
	}

	public String getPattern() {
		return mm_pattern;
	}

	public void setPattern(String pattern) {
		mm_pattern = pattern;
	}
}
