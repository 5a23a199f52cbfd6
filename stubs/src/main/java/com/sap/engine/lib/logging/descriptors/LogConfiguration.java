// Stand-in for the engine's log configuration descriptors: the whole configuration (formatters, destinations, controllers).
package com.sap.engine.lib.logging.descriptors;

import com.sap.tc.logging.Severity;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding a formatter, destination or controller replaces one that is the same object or has the
 * same name; the others are kept in the order they were added.
 */
public class LogConfiguration {

	private final List<LogFormatterDescriptor> mm_formatters = new ArrayList<LogFormatterDescriptor>();
	private final List<LogDestinationDescriptor> mm_destinations = new ArrayList<LogDestinationDescriptor>();
	private final List<LogControllerDescriptor> mm_controllers = new ArrayList<LogControllerDescriptor>();

	public synchronized LogFormatterDescriptor[] getLogFormatters() {
		return mm_formatters.toArray(new LogFormatterDescriptor[mm_formatters.size()]);
	}

	public synchronized void addLogFormatter(LogFormatterDescriptor formatter) {
		int i = indexOf(mm_formatters, formatter, formatter.getName());
		if (i >= 0)
			mm_formatters.set(i, formatter);
		else
			mm_formatters.add(formatter);
	}

	public synchronized void removeLogFormatter(String name) {
		int i = indexOf(mm_formatters, null, name);
		if (i >= 0)
			mm_formatters.remove(i);
	}

	public synchronized LogDestinationDescriptor[] getLogDestinations() {
		return mm_destinations.toArray(new LogDestinationDescriptor[mm_destinations.size()]);
	}

	public synchronized void addLogDestination(LogDestinationDescriptor destination) {
		int i = indexOf(mm_destinations, destination, destination.getName());
		if (i >= 0)
			mm_destinations.set(i, destination);
		else
			mm_destinations.add(destination);
	}

	public synchronized LogControllerDescriptor[] getLogControllers() {
		return mm_controllers.toArray(new LogControllerDescriptor[mm_controllers.size()]);
	}

	public synchronized LogControllerDescriptor getLogController(String name) {
		int i = indexOf(mm_controllers, null, name);
		return i >= 0 ? mm_controllers.get(i) : null;
	}

	public synchronized void addLogController(LogControllerDescriptor controller) {
		int i = indexOf(mm_controllers, controller, controller.getName());
		if (i >= 0)
			mm_controllers.set(i, controller);
		else
			mm_controllers.add(controller);
	}

	public synchronized void removeLogController(String name) {
		int i = indexOf(mm_controllers, null, name);
		if (i >= 0)
			mm_controllers.remove(i);
	}

	/**
	 * The effective severity set on the controller of this name or, when it has none, on the
	 * nearest controller above it ("a.b" and "/a/b" are below "a" and "/a"); INFO when none sets
	 * one, as for a location that nothing configures.
	 */
	public synchronized int calculateEffectiveSeverity(String name) {
		String n = name == null ? "" : name;
		while (true) {
			LogControllerDescriptor c = getLogController(n);
			if (c != null && c.getEffectiveSeverityInt() >= 0)
				return c.getEffectiveSeverityInt();
			if (n.length() == 0)
				return Severity.INFO;
			int i = Math.max(n.lastIndexOf('.'), n.lastIndexOf('/'));
			n = i <= 0 ? "" : n.substring(0, i);
		}
	}

	private static int indexOf(List<?> list, Object item, String name) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == item)
				return i;
		}
		for (int i = 0; name != null && i < list.size(); i++) {
			if (name.equals(nameOf(list.get(i))))
				return i;
		}
		return -1;
	}

	private static String nameOf(Object o) {
		if (o instanceof LogFormatterDescriptor)
			return ((LogFormatterDescriptor) o).getName();
		if (o instanceof LogDestinationDescriptor)
			return ((LogDestinationDescriptor) o).getName();
		return ((LogControllerDescriptor) o).getName();
	}
}
