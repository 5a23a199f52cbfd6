// Stand-in for the engine's log configuration descriptors: a controller (a location's severities and destinations).
package com.sap.engine.lib.logging.descriptors;

import com.sap.tc.logging.Severity;

import java.util.ArrayList;
import java.util.List;

/**
 * The name is the location's. The effective severity is -1 while unset (then the configuration
 * calculates it from the controllers above); minimum ALL and maximum NONE unless set. Each
 * destination is attached with an association type: 0 public, 1 private, 2 local.
 */
public class LogControllerDescriptor {

	private String mm_name;
	private int mm_effectiveSeverity = -1;
	private int mm_minSeverity = Severity.ALL;
	private int mm_maxSeverity = Severity.NONE;
	private String mm_bundleName;
	private final List<LogDestinationDescriptor> mm_destinations = new ArrayList<LogDestinationDescriptor>();
	private final List<Byte> mm_types = new ArrayList<Byte>();

	public String getName() {
		return mm_name;
	}

	public void setName(String name) {
		mm_name = name;
	}

	public int getEffectiveSeverityInt() {
		return mm_effectiveSeverity;
	}

	public void setEffectiveSeverity(int severity) {
		mm_effectiveSeverity = severity;
	}

	public int getMinSeverityInt() {
		return mm_minSeverity;
	}

	public void setMinSeverity(int severity) {
		mm_minSeverity = severity;
	}

	public int getMaxSeverityInt() {
		return mm_maxSeverity;
	}

	public void setMaxSeverity(int severity) {
		mm_maxSeverity = severity;
	}

	public String getBundleName() {
		return mm_bundleName;
	}

	public void setBundleName(String name) {
		mm_bundleName = name;
	}

	public synchronized LogDestinationDescriptor[] getDestinations() {
		return mm_destinations.toArray(new LogDestinationDescriptor[mm_destinations.size()]);
	}

	/**
	 * A destination already attached (the same one, or one of the same name) is replaced.
	 */
	public synchronized void addDestination(LogDestinationDescriptor destination, byte associationType) {
		if (destination == null)
			throw new IllegalArgumentException("destination is null");
		int i = indexOf(destination);
		if (i >= 0) {
			mm_destinations.set(i, destination);
			mm_types.set(i, associationType);
		} else {
			mm_destinations.add(destination);
			mm_types.add(associationType);
		}
	}

	/**
	 * The association type of an attached destination, -1 for one not attached.
	 */
	public synchronized byte getAssociationType(LogDestinationDescriptor destination) {
		int i = indexOf(destination);
		return i >= 0 ? mm_types.get(i) : -1;
	}

	public synchronized void removeDestinations() {
		mm_destinations.clear();
		mm_types.clear();
	}

	private int indexOf(LogDestinationDescriptor destination) {
		for (int i = 0; i < mm_destinations.size(); i++) {
			if (mm_destinations.get(i) == destination)
				return i;
		}
		String name = destination.getName();
		for (int i = 0; name != null && i < mm_destinations.size(); i++) {
			if (name.equals(mm_destinations.get(i).getName()))
				return i;
		}
		return -1;
	}
}
