/*
 * Loads the log configuration XML at startup, makes every log controller also write to one shared
 * trace file destination, saves that back, and turns the parsed descriptors into live formatter,
 * log and Location objects. A single lazily created instance owns the in-memory LogConfiguration.
 * addLocation and removeLocation edit it in place, then pass it to applyLogConfiguration, which
 * writes the file and reapplies severities and log pruning. Startup order matters:
 * redirectAllToDefaultTrace saves without applying, which leaves mm_logconfiguration null until
 * initConfiguration sets it. Public mutators are synchronized on the instance, getInstance on the
 * class.
 */
package com.sap.smd.log;

import com.sap.engine.lib.logging.descriptors.LogConfiguration;
import com.sap.engine.lib.logging.descriptors.LogControllerDescriptor;
import com.sap.engine.lib.logging.descriptors.LogDestinationDescriptor;
import com.sap.engine.lib.logging.descriptors.LogFormatterDescriptor;
import com.sap.engine.services.log_configurator.admin.LogXMLParser;
import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.FileLog;
import com.sap.tc.logging.Formatter;
import com.sap.tc.logging.ListFormatter;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Log;
import com.sap.tc.logging.TraceFormatter;
import com.sap.tc.logging.XMLFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Iterator;

public class SMDLoggerConfigurator {

	private static final String DEFAULT_TRACE_DEST_NAME = "SMDAGENT_ALL_TRACE_DESTINATION";
	private static final String DEFAULT_TRACE_FORMATTER = "SMDAGENT_ALL_TRACE_FORMATTER";
	private static final String DEFAULT_TRACE_NAME = "smdagent_trace.trc";
	/**
	 * Set once by getInstance and stays null if the constructor throws, so the next getInstance
	 * call parses the file again.
	 */
	private static SMDLoggerConfigurator mm_instance;

	// A destination's pattern names the file itself or a path ending in that file name.
	private static boolean isPatternOfFile(String pattern, String filename) {
		// For a.trc this accepts "a.trc" and "./log/a.trc" but not "./log/xa.trc", since a
		// separator must come right before the name.
		return pattern.equals(filename) || pattern.endsWith("/" + filename) || pattern.endsWith(File.separator + filename);
	}

	/**
	 * A relative path resolved against the process working directory; it is read at startup and
	 * overwritten by every save.
	 */
	private File mm_logConfFile = new File("configuration"+File.separator+"log-configuration.xml");
	private LogConfiguration mm_logconfiguration;
	/**
	 * Becomes true only after parsing, redirecting and initConfiguration have all succeeded;
	 * addLocation and removeLocation check it before touching mm_logconfiguration.
	 */
	private boolean mm_initDone = false;
	/**
	 * The shared trace destination found or created by redirectAllToDefaultTrace; addLocation
	 * attaches it to each new controller and getAllTracesDestinationPath reports its file.
	 */
	private LogDestinationDescriptor mm_allTracesDestination;

	/**
	 * Builds the live Log for one destination descriptor, reusing formatters from the table that
	 * initConfiguration or applyConfiguration fills. A destination without a formatter descriptor
	 * gets a new TraceFormatter with a fixed pattern. Otherwise the lookup key is the formatter's
	 * name, or its type when it has no name. On a miss the formatter is created and cached under
	 * its formatter name for later destinations.
	 */
	private Log getRealLog(LogDestinationDescriptor ctr, Hashtable formatters) {

		String type = ctr.getType();
		Log result = null;
		Formatter f_ = null;
		if (ctr.getFormatter() == null) {
			f_ = new TraceFormatter("%d [%t] %10s %m");
		} else if (ctr.getFormatter().getName() != null) {
			f_ = (Formatter) formatters.get(ctr.getFormatter().getName());
		} else {
			f_ = (Formatter) formatters.get(ctr.getFormatter().getType());
		}
		if (f_ == null) {
			f_ = getRealFormatter(ctr.getFormatter());
			formatters.put(f_.getFormatterName(), f_);
		}

		if (type.equals("FileLog")) {
			try {
				// An unsupported encoding in the descriptor is rethrown unchecked, which aborts
				// the whole configuration pass.
				FileLog _log = new FileLog(ctr.getPattern(), ctr.getEncoding(), ctr.getLimit(), ctr.getCount(), f_);
				result = _log;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}

		if (type.equals("ConsoleLog")) {
			ConsoleLog _log = new ConsoleLog(f_);
			result = _log;
		}

		result.setEffectiveSeverity(ctr.getEffectiveSeverityInt());
		result.setEncoding(ctr.getEncoding());
		result.setName(ctr.getName());
		// Auto-flush is turned on for every built log, whatever the descriptor says.
		result.setAutoFlush(true);

		return result;

	}

	/**
	 * Maps the descriptor type onto one of three formatter classes and names the formatter after
	 * that type. A descriptor name, when present, replaces the default name, and that name is the
	 * formatter table's key. For example, type TraceFormatter with name
	 * SMDAGENT_ALL_TRACE_FORMATTER is stored under that name, while an unnamed one is stored under
	 * TraceFormatter.
	 */
	private Formatter getRealFormatter(LogFormatterDescriptor ctr) {

		String type = ctr.getType();
		Formatter format = null;
		if (type.equals("ListFormatter")) {
			ListFormatter _format = new ListFormatter();
			format = _format;
			format.setFormatterName("ListFormatter");
		}
		if (type.equals("TraceFormatter")) {
			TraceFormatter _format = new TraceFormatter(ctr.getPattern());
			format = _format;
			format.setFormatterName("TraceFormatter");
		}

		if (type.equals("XMLFormatter")) {

			XMLFormatter _format = new XMLFormatter();
			format = _format;
			format.setFormatterName("XMLFormatter");
		}
		if (ctr.getName() != null) {
			format.setFormatterName(ctr.getName());
		}

		return format;

	}

	/**
	 * Private so that getInstance is the only way in; any parse or save failure in initLogs
	 * escapes as an unchecked exception.
	 */
	private SMDLoggerConfigurator() {
		initLogs();
	}

	private void initLogs() {

		try {
			LogXMLParser parser = new LogXMLParser();


			FileInputStream fis = new FileInputStream(mm_logConfFile);
			LogConfiguration logConfiguration;
			try {
				logConfiguration = parser.parse(fis);
			} finally {
				// The stream is closed whether parsing succeeds or throws; a failed close is only
				// logged.
				try {
					fis.close();
				} catch (IOException e) {
					SMDSystemLogger.debug("Cannot close log-configuration.xml");
				}
			}
			if (logConfiguration == null) {
				throw new RuntimeException("Error during the initialization of Logconfiguration");
			}
			// Redirecting also writes the modified configuration back to mm_logConfFile before any
			// live log object exists.
			LogConfiguration newLogConfiguration = redirectAllToDefaultTrace(logConfiguration);

			initConfiguration(newLogConfiguration);
			mm_initDone = true;
		} catch (FileNotFoundException e) {
			mm_initDone = false;
			throw new RuntimeException(e);
		}

	}

	/**
	 * Builds formatters first, then destinations, then controllers, because each stage looks up
	 * the objects of the stage before it by name in the two tables. Each controller gets its
	 * severities and bundle, is attached to the logs of its destinations, and then loses any
	 * attached log whose name is not in this configuration.
	 */
	private void initConfiguration(LogConfiguration logConfiguration) {
		Hashtable logs = new Hashtable();
		Hashtable formatters = new Hashtable();

		LogFormatterDescriptor forts[] = logConfiguration.getLogFormatters();
		for (int i = 0; i < forts.length; i++) {
			Formatter formatter = getRealFormatter(forts[i]);
			formatters.put(formatter.getFormatterName(), formatter);

		}

		LogDestinationDescriptor dests[] = logConfiguration.getLogDestinations();

		for (int i = 0; i < dests.length; i++) {
			Log log = getRealLog(dests[i], formatters);
			logs.put(log.getName(), log);
		}

		LogControllerDescriptor contdesc[] = logConfiguration.getLogControllers();

		for (int i = 0; i < contdesc.length; i++) {
			LogControllerDescriptor controller = contdesc[i];
			Location loc = Location.getLocation(controller.getName());
			loc.setEffectiveSeverity(logConfiguration.calculateEffectiveSeverity(controller.getName()));
			loc.setMaximumSeverity(controller.getMaxSeverityInt());
			loc.setMinimumSeverity(controller.getMinSeverityInt());
			loc.setResourceBundleName(controller.getBundleName());

			LogDestinationDescriptor _logDests[] = controller.getDestinations();

			for (int j = 0; j < _logDests.length; j++) {
				Log reallog = (Log) logs.get(_logDests[j].getName());
				// Association type 0 adds a normal log, 1 a private log and 2 a local log; any
				// other value attaches nothing. addLocation and redirectAllToDefaultTrace always
				// pass 0.
				switch (controller.getAssociationType(_logDests[j])) {
					case 0 :
						loc.addLog(reallog);
						break;
					case 1 :
						loc.addPrivateLog(reallog);
						break;
					case 2 :
						loc.addLocalLog(reallog);
						break;
				}
			}
			remoteUnwantedLogFiles(logs, loc);

		}

		mm_logconfiguration = logConfiguration;

	}

	/**
	 * Builds formatters and destinations as initConfiguration does, but attaches no controller to
	 * any log. Each controller only gets its severities and bundle reset and loses attached logs
	 * whose names are missing from the built set. Runs after each save made with applyAfterSave
	 * true.
	 */
	private void applyConfiguration(LogConfiguration logConfiguration) {
		Hashtable logs = new Hashtable();
		Hashtable formatters = new Hashtable();

		LogFormatterDescriptor forts[] = logConfiguration.getLogFormatters();
		for (int i = 0; i < forts.length; i++) {
			Formatter formatter = getRealFormatter(forts[i]);
			formatters.put(formatter.getFormatterName(), formatter);

		}

		LogDestinationDescriptor dests[] = logConfiguration.getLogDestinations();

		for (int i = 0; i < dests.length; i++) {
			Log log = getRealLog(dests[i], formatters);
			logs.put(log.getName(), log);
		}

		LogControllerDescriptor contdesc[] = logConfiguration.getLogControllers();


		for (int i = 0; i < contdesc.length; i++) {
			LogControllerDescriptor controller = contdesc[i];
			Location loc = Location.getLocation(controller.getName());
			loc.setEffectiveSeverity(logConfiguration.calculateEffectiveSeverity(controller.getName()));
			loc.setMaximumSeverity(controller.getMaxSeverityInt());
			loc.setMinimumSeverity(controller.getMinSeverityInt());
			loc.setResourceBundleName(controller.getBundleName());

			remoteUnwantedLogFiles(logs, loc);

		}

		mm_logconfiguration = logConfiguration;

	}


	/**
	 * Detaches from the location each log whose name is not a key of permittedLogs, so logs of
	 * destinations dropped from the configuration stop receiving records.
	 */
	private void remoteUnwantedLogFiles(Hashtable permittedLogs, Location location) {
		Iterator it = location.getLogs().iterator();
		while (it.hasNext()) {
			Log log = (Log) it.next();
			if (!permittedLogs.containsKey(log.getName())) {
				location.removeLog(log);
			}

		}

	}


	/**
	 * Synchronized on the class so that two first callers cannot both parse and redirect the
	 * configuration.
	 */
	public static synchronized SMDLoggerConfigurator getInstance() {
		if (mm_instance == null) {
			mm_instance = new SMDLoggerConfigurator();
		}
		return mm_instance;
	}

	Location getLocation(String name) {
		return Location.getLocation(name);
	}

	public LogConfiguration getLogconfiguration() {
		return mm_logconfiguration;
	}

	/**
	 * Save configuration to the log configuration file; apply it at runtime if requested
	 * 
	 * @param conf
	 * @param applyAfterSave
	 */
	public synchronized void saveLogConfiguration(LogConfiguration conf, boolean applyAfterSave) throws FileNotFoundException {
		FileOutputStream fos = null;
		final LogConfiguration previous = this.mm_logconfiguration;
		boolean completed = false;
		try {
			// A FileNotFoundException here reaches the caller after the finally block has restored
			// the field.
			fos = new FileOutputStream(mm_logConfFile);
			// The field stays null until applyConfiguration sets it again, and gets its previous
			// value back if writing or applying fails. With applyAfterSave
			// false it is left null, so the caller must set it afterwards, as initLogs does
			// through initConfiguration.
			this.mm_logconfiguration = null;
			LogXMLParser.writeToXml(fos, conf, false);
			if (applyAfterSave)
				applyConfiguration(conf);
			completed = true;
		} finally {
			if (!completed)
				this.mm_logconfiguration = previous;
			// close fos
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					SMDSystemLogger.debug("Cannot close log-configuration.xml");
				}
			}
		}
	}

	/**
	 * Save configuration and make it appliable at runtime
	 * 
	 * @param conf
	 */
	public synchronized void applyLogConfiguration(LogConfiguration conf) throws FileNotFoundException {
		// Always applies after writing; addLocation and removeLocation call it after editing
		// mm_logconfiguration in place.
		saveLogConfiguration(conf, true);
	}

	/**
	 * 
	 * @param locationName
	 */
	public synchronized void removeLocation(String locationName) {
		if (!mm_initDone) {
			getInstance();
			if (!mm_initDone) {
				SMDSystemLogger.error("Cannot initialize the SMD logger");
				return;
			}
		}
		// The descriptor is edited inside mm_logconfiguration itself, so the edits stay in memory
		// even when the apply below fails.
		final LogControllerDescriptor _loc = mm_logconfiguration.getLogController(locationName);
		if (_loc != null) {
			// Detaches the destinations first, then removes the formatter with the _formatter
			// suffix that addLocation gives the formatters it creates, then the controller. The
			// destination descriptors themselves stay in the configuration.
			_loc.removeDestinations();
			// remove the formatter and the controller
			mm_logconfiguration.removeLogFormatter(locationName + "_formatter");

			mm_logconfiguration.removeLogController(_loc.getName());

			try {
				applyLogConfiguration(mm_logconfiguration);
			} catch (FileNotFoundException e) {
				SMDSystemLogger.exception("Cannot remove location " + locationName, e);
			}
		} else {
			SMDSystemLogger.debug("cannot find the location " + locationName + " in log configuration file.");
		}
	}

	/**
	 * Add a location with the specified destination file to the log configuration file
	 * 
	 * @param locationName
	 * @param filename
	 * @param pattern
	 * @param Severityeffective
	 */
	public synchronized Location addLocation(final String locationName, final String filename, final int count, final int limit,
			final String pattern, final int Severityeffective) throws FileNotFoundException {
		// Either updates the existing controller named locationName or creates one. It then points
		// the matching destination at ./log/ plus filename with a TraceFormatter using pattern,
		// and saves and applies the whole configuration. Returns the live Location, or null when
		// initialization failed, when an existing controller has no destination matching filename,
		// or when applying throws.
		if (!mm_initDone) {
			getInstance();
			if (!mm_initDone) {
				SMDSystemLogger.error("Cannot initialize the SMD logger");
				return null;
			}
		}

		// add a log-controller
		LogControllerDescriptor logController = this.mm_logconfiguration.getLogController(locationName);

		LogFormatterDescriptor logFormatter = null;
		LogDestinationDescriptor logDestDescription = null;

		int severity = Severityeffective;

		if (logController != null) {
			// if the log is already there, update it - e.g. wake up
			severity = this.getLocation(locationName).getEffectiveSeverity();

			LogDestinationDescriptor dests[] = logController.getDestinations();

			boolean foundLogDest = false;

			LogDestinationDescriptor destDecriptionTemp;
			if (dests != null) {
				for (int i = 0; i < dests.length; i++) {
					destDecriptionTemp = dests[i];
					if (destDecriptionTemp != null && (destDecriptionTemp.getPattern() != null)
							&& isPatternOfFile(destDecriptionTemp.getPattern(), filename)) {
						logDestDescription = destDecriptionTemp;
						logFormatter = logDestDescription.getFormatter();
						SMDSystemLogger.debug("Update the location " + locationName + " with log destination "
								+ logDestDescription.getName() + "attached.");
						foundLogDest = true;
						break;
					}
				}
			}
			// An update never creates a destination; it only reuses one already on the controller
			// whose pattern matches filename.
			if (!foundLogDest) {
				SMDSystemLogger.error("Cannot update the location " + locationName + " because no log destination found.");
				return null;
			}

		} else {// not exist, then create a log-controller
			logController = new LogControllerDescriptor();
			logController.setName(locationName);
			// Registered before a destination is chosen, which is why the rollback at the end
			// removes it by name.
			mm_logconfiguration.addLogController(logController);

			boolean foundLogDest = false;
			LogDestinationDescriptor logDests[] = mm_logconfiguration.getLogDestinations();

			LogDestinationDescriptor logDest;
			if (logDests != null) {
				for (int i = 0; i < logDests.length; i++) {
					logDest = logDests[i];
					// A matching destination from any controller is shared only if it already has
					// a formatter; a match without one is passed over.
					if (logDest != null && logDest.getPattern() != null && isPatternOfFile(logDest.getPattern(), filename)) {
						logDestDescription = logDest;
						logFormatter = logDestDescription.getFormatter();
						if (logFormatter != null) {
							foundLogDest = true;
							break;
						}
					}
				}
			}

			// New descriptors are named after locationName, so location com.x gets com.x_formatter
			// and com.x_destination; removeLocation relies on the formatter name.
			if (!foundLogDest) {// attach to existing or create new
				// add log formatter
				logFormatter = new LogFormatterDescriptor();
				logFormatter.setName(locationName + "_formatter");
				// add a log-destination
				logDestDescription = new LogDestinationDescriptor();
				logDestDescription.setName(locationName + "_destination");
			}
			// attach log-formatter to mm_logconfiguration
			mm_logconfiguration.addLogFormatter(logFormatter);

			// attach log - destination mm_logconfiguration


			mm_logconfiguration.addLogDestination(logDestDescription);

			// attach log-destination to controller
			logController.addDestination(logDestDescription, (byte) 0);
			// Every new controller also writes to the shared trace destination, as
			// redirectAllToDefaultTrace arranged for the controllers loaded at startup.
			logController.addDestination(mm_allTracesDestination, (byte) 0);
		}


		// These settings run in both branches, so an updated location's formatter and destination
		// are overwritten with the new pattern, count and limit.
		logFormatter.setPattern(pattern);
		logFormatter.setType("TraceFormatter");

		logDestDescription.setCount(count);
		logDestDescription.setLimit(limit);
		logDestDescription.setType("FileLog");

		logDestDescription.setFormatter(logFormatter);
		// The pattern is always rewritten to "./log/" plus filename, even for a matched
		// destination. For example, filename "a.trc" matched against "/var/log/a.trc"
		// makes that destination write to "./log/a.trc".
		logDestDescription.setPattern("./log/" + filename);

		logController.setEffectiveSeverity(severity);
		try {
			applyLogConfiguration(this.mm_logconfiguration);
			Location newLoc = getLocation(locationName);
			// Once applyConfiguration has set severities from the controller, effective and
			// minimum severity are first set to 0, and only then is the effective severity set to
			// severity.
			newLoc.setEffectiveSeverity(0);
			newLoc.setMinimumSeverity(0);
			newLoc.setEffectiveSeverity(severity);
			
			return newLoc;

		} catch (Exception e) {
			SMDSystemLogger.exception("Cannot save the new agent log configuration", e);
			// roll back;
			this.mm_logconfiguration.removeLogController(logController.getName());
			return null;
		}
	}

	/**
	 * Finds the destination named SMDAGENT_ALL_TRACE_DESTINATION, or creates it with count 10,
	 * limit 10000000 and its own formatter. Either way it is forced to a FileLog at
	 * ./log/smdagent_trace.trc using a ListFormatter, whatever the loaded file said. Each
	 * controller lacking it gets it attached with type 0, console logs are detached from each
	 * controller's live Location, and the result is written back without applying.
	 */
	LogConfiguration redirectAllToDefaultTrace(LogConfiguration logConfiguration) {
		LogDestinationDescriptor[] dests = logConfiguration.getLogDestinations();
		mm_allTracesDestination = null;
		for (int i = 0; i < dests.length; i++) {
			// If several destinations share the name, the last one wins.
			if (dests[i].getName().equals(DEFAULT_TRACE_DEST_NAME)) {
				mm_allTracesDestination = dests[i];
			}
		}

		if (mm_allTracesDestination == null) {
			mm_allTracesDestination = new LogDestinationDescriptor();
			mm_allTracesDestination.setName(DEFAULT_TRACE_DEST_NAME);
			mm_allTracesDestination.setCount(10);
			mm_allTracesDestination.setLimit(10000000);
			final LogFormatterDescriptor frm = new LogFormatterDescriptor();
			frm.setName(DEFAULT_TRACE_FORMATTER);
			mm_allTracesDestination.setFormatter(frm);

			logConfiguration.addLogFormatter(frm);
			logConfiguration.addLogDestination(mm_allTracesDestination);
		}
		mm_allTracesDestination.setType("FileLog");
		mm_allTracesDestination.setPattern("./log/"+DEFAULT_TRACE_NAME);
		// set formatter to be list formatter
		mm_allTracesDestination.getFormatter().setType("ListFormatter");

		// add default trace destination to all locations
		LogControllerDescriptor[] logControllers = logConfiguration.getLogControllers();
		for (int i = 0; i < logControllers.length; i++) {
			LogControllerDescriptor logCtrl = logControllers[i];
			LogDestinationDescriptor[] destinations = logCtrl.getDestinations();
			boolean destExists = false;
			// Matching is by destination name, so running this again over the saved file adds no
			// duplicate.
			for (int j = 0; j < destinations.length; j++) {
				if (destinations[j].getName().equals(DEFAULT_TRACE_DEST_NAME))
					destExists = true;
			}

			if (!destExists) {// add destination

				logCtrl.addDestination(mm_allTracesDestination, (byte) 0);
			}
			
			//remove console logs
			Location loc = Location.getLocation(logCtrl.getName());
			if (loc!=null) {
				Iterator it = loc.getLogs().iterator();
				while (it.hasNext()) {
					Log log = (Log)it.next();
					if (log instanceof ConsoleLog) {
						loc.removeLog(log);
					}
				}
			}
		}
		try {//store the changes in file
			// Any save failure becomes an unchecked exception, which aborts startup through
			// initLogs and the constructor.
			saveLogConfiguration(logConfiguration,false);
		} catch (Exception e) {
			throw new RuntimeException("[SMDLoggerConfigurator.redirectAllToDefaultTrace] Failed to save log configuration.", e);
		}

		return logConfiguration;
	}


	/**
	 * Resolves the shared trace pattern against the working directory; for example,
	 * ./log/smdagent_trace.trc under /srv/agent gives /srv/agent/log/smdagent_trace.trc, with the
	 * ./ dropped by canonical resolution. Falls back to the absolute path on IOException. Returns
	 * null before redirectAllToDefaultTrace has run or when the pattern is empty.
	 */
	public String getAllTracesDestinationPath() {
		if (mm_allTracesDestination != null) {
			String patternFileName = mm_allTracesDestination.getPattern();
			if (patternFileName != null && patternFileName.length() != 0) {
				String absolutePath = null;
				try {
					absolutePath = new File(patternFileName).getCanonicalPath();
				} catch (IOException e) {
					absolutePath = new File(patternFileName).getAbsolutePath();
				}
				return absolutePath;
			}

		}
		return null;

	}
}
