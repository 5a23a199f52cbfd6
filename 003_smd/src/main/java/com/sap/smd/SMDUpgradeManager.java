package com.sap.smd;

import com.sap.sl.util.components.api.ComponentElementIF;
import com.sap.sl.util.cvers.api.CVersAccessException;
import com.sap.sl.util.cvers.api.CVersFactoryIF;
import com.sap.sl.util.cvers.api.CVersManagerIF;
import com.sap.smd.api.tasks.IGenericTask;
import com.sap.smd.api.tasks.SMDTaskManager;
import com.sap.smd.api.tasks.TaskException;
import com.sap.smd.api.upgrade.IUpgradeHandler;
import com.sap.smd.api.upgrade.Status;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * Executes the upgrade handlers of the SMD application and keeps the upgrade
 * reports in the root repository.
 */
public class SMDUpgradeManager {

	public static final String SMD_UPGRADER_FORCE_SUCCESS_STATUS = "smd.upgrader.force.successstatus";

	// properties keys for the upgrade reports
	public static final String SUFFIX_RESULT_PROPERTY = ".result";
	public static final String SUFFIX_STATUS_PROPERTY = ".status";
	public static final String SUFFIX_EXCEPTION_PROPERTY = ".exception";

	// keys for the unique current report
	private static final String REPORT_SHORT_DATE_PATTERN = "yy_MM_dd_HH_mm_ss";
	private static final String REPORT_DATE_PATTERN = "EEE, d MMM yyyy HH:mm:ss Z";
	private static final String REPORT_FILENAME_KEY = "filename";
	private static final String REPORT_STATUS_KEY = "status";
	private static final String REPORT_VERSION_KEY = "version";
	public static final String REPORT_INFORMATION_KEY = "information";

	// values of state of the upgrade handler
	public static final byte UPGRADE_NOT_EXECUTED = 0x0;
	/**
	 * These byte values are written to reports as decimal text and parsed back by later runs.
	 * Changing one changes the meaning of reports already stored.
	 */
	public static final byte UPGRADE_EXECUTED_BUT_FAIL = 0x1;
	public static final byte UPGRADE_EXECUTED_WITH_SUCCESS = 0x2;
	public static final byte UPGRADE_EXECUTED_WITH_WARNING = 0x6;

	public static final byte UPGRADE_IS_OUTDATED = 0x4;

	// for this handler, the execution was not done (implicit execution fail)
	public static final byte UPGRADE_NOT_EXECUTED_BECAUSE_DEPENDENCE_FAIL = 0x5;

	// singleton instance
	private static SMDUpgradeManager m_instance = null;

	/**
	 * Lazily creates the single instance. After clean() the next call creates a fresh one.
	 */
	public static synchronized SMDUpgradeManager getInstance() {
		if (m_instance == null) {
			m_instance = new SMDUpgradeManager();
		}
		return m_instance;
	}

	public static void clean() {
		m_instance = null;
	}

	/**
	 * The result has the shape "release SPlevel (counter)", the same "text (inner)" shape that
	 * executeUpgrade parses.
	 */
	public String getLMServiceVersion() {
		CVersManagerIF cversman;
		try {
			cversman = CVersFactoryIF.getInstance().createCVersManager();
			if (cversman == null) {
				return "N.A";
			}
			ComponentElementIF component = cversman.readCVers("sap.com", "LM-SERVICE", "SC", "NO_SUBSYS");
			if (component == null) {
				return "N.A";
			} else {
				return component.getRelease() + " SP" + component.getServiceLevel() + " ("
						+ component.getCounter() + ")";
			}

		} catch (CVersAccessException e) {
			SMDLogger.exception("Cannot retrieve LM-SERVICE SC version", e);
		}

		return "N.A";
	}

	/**
	 * Returns the list of upgrade handlers.
	 * 
	 * @return IGenericTask[]; null if the upgrade handlers cannot be retrieved.
	 */
	public IGenericTask[] getUpgradeHandlers() {
		try {
			// A TaskException is logged and turned into null here, whereas executeUpgrade lets it
			// propagate.
			return SMDTaskManager.getInstance().getTasksOrderByDependencies(IUpgradeHandler.class);

		} catch (TaskException e) {
			SMDLogger.exception("Error to retrieve the Upgrader Handlers", e);
		}

		return null;
	}

	/**
	 * Executes the upgrader handlers based dependencies for a version of
	 * application.
	 * 
	 * @param actual_version
	 *            the actual version of the application, or an unic timestamp
	 *            linked with it
	 * 
	 * @exception MaintenanceModeException
	 *                exception thrown when the maintenance mode is enabled
	 * @exception Exception
	 *                exception if any problem occurs
	 */
	public void executeUpgrade(String actual_version) throws Exception {
		// test the general behavior of upgrader

		if ((getCurrentStatus(actual_version) != UPGRADE_NOT_EXECUTED)
				&& SMDManager.getInstance().isMaintenanceMode(false)) {
			throw new MaintenanceModeException("Maintenance Mode enabled");
		}

		int start_ind = actual_version.indexOf('(');
		int end_ind = actual_version.indexOf(')');

		if (start_ind == -1 || end_ind == -1) {
			throw new IllegalArgumentException("Version passed in argument is not correct.");
		}

		// The version is the text between the first '(' and the first ')', so "Release 1 (42)"
		// gives "42". The '(' must come before the ')', otherwise substring throws.
		String version = actual_version.substring(start_ind + 1, end_ind);

		// get the status for this version
		byte status_backup = getCurrentStatus(version);
		// backup the report
		Properties backupReport = backupCurrentReport();

		Date currentDate = new Date();

		IGenericTask[] tasks = SMDTaskManager.getInstance().getTasksOrderByDependencies(IUpgradeHandler.class);

		if (tasks == null) {
			throw new IllegalArgumentException("No handlers available in repository.");
		}

		Properties report = new Properties();
		boolean upgrade_success = true;

		ArrayList handlersFailed = new ArrayList();

		for (int i = 0; i < tasks.length; i++) {
			IGenericTask currentHandler = tasks[i];

			// check if one of this dependencies has failed
			boolean skip = false;
			String skipReason = null;

			IGenericTask[] deps = tasks[i].getTheDependencies();

			// Only handlers that threw are added to handlersFailed, so a dependent is skipped only
			// in that case. A handler that returns a fail status, or one skipped here, is never
			// recorded, so its own dependents still run. The check also relies on the tasks being
			// ordered so that each dependency has already run.
			for (int j = 0; j < deps.length; j++) {
				IGenericTask dep = deps[j];
				// test if one dependence has failed
				if (handlersFailed.contains(dep.getName())) {
					skip = true;
					skipReason = dep.getName();
					break;
				}

			}

			Status status = null;
			long start = System.currentTimeMillis();

			if (!skip) {
				byte last_status_handler = UPGRADE_NOT_EXECUTED;
				// get the last status for this handler, on the previous
				// version.
				if (backupReport == null) {
					last_status_handler = UPGRADE_NOT_EXECUTED;
				} else if (status_backup == UPGRADE_IS_OUTDATED) {
					last_status_handler = UPGRADE_IS_OUTDATED;
				} else {
					String last_result = backupReport.getProperty(currentHandler.getName());

					if (last_result == null) {
						last_status_handler = UPGRADE_NOT_EXECUTED;
					} else {
						String last_status_byte = backupReport
								.getProperty(currentHandler.getName() + SUFFIX_STATUS_PROPERTY);

						// Reads back the ".status" entry written at the end of the previous run.
						// Reports without a ".status" entry fall back to the stored result text.
						// This is outside the try, so a non-numeric ".status" entry throws out of
						// executeUpgrade before any report is saved.
						if (last_status_byte == null) {
							last_status_handler = last_result.indexOf("Fail") != -1 ? UPGRADE_EXECUTED_BUT_FAIL
									: (last_result.indexOf("Success") != -1 ? UPGRADE_EXECUTED_WITH_SUCCESS
											: UPGRADE_NOT_EXECUTED);
						} else {
							last_status_handler = Byte.parseByte(last_status_byte);
						}
					}
				}

				try {
					//display informations about current executed handler's dependencies
					if (SMDLogger.canLog(300)) {
						SMDLogger.info("[SMD][UPGRADER] Execute the upgrade handler "
								+ currentHandler.getClass().toString()
								+ " - " + currentHandler.getName());

						IGenericTask[] _deps = currentHandler.getTheDependencies();

						for (int j = 0; j < _deps.length; j++) {
							IGenericTask task = _deps[j];

							SMDLogger.info("[SMD][UPGRADER]    --> Dependencie " + j + " " + task.getName()
										+ " - " + task.getClass().toString());
						}
					}

					status = ((IUpgradeHandler) currentHandler).execute(last_status_handler);

					if (SMDLogger.canLog(300) && status != null) {
						SMDLogger.info("[SMD][UPGRADER] "
								+ " upgrade handler status after execution " + status.getState() + " "
								+ status.getResult());
					}

					// Only a fail or outdated state clears overall success. Warnings, "not
					// applicable" and implicit fails still leave the report status "true".
					if (status != null && (status.getState() == UPGRADE_EXECUTED_BUT_FAIL
							|| status.getState() == UPGRADE_IS_OUTDATED)) {
						upgrade_success = false;
					}
				} catch (Throwable upgradeException) {
					// Status stays null here, so the block at the end of the loop records the
					// handler as "Fail" with status 1. The stack trace is kept under ".exception".
					upgrade_success = false;

					ByteArrayOutputStream out = new ByteArrayOutputStream();
					upgradeException.printStackTrace(new PrintStream(out));
					report.setProperty(currentHandler.getName() + SUFFIX_EXCEPTION_PROPERTY, out.toString());

					handlersFailed.add(currentHandler.getName());
				}
			} else {
				status = new Status(UPGRADE_NOT_EXECUTED_BECAUSE_DEPENDENCE_FAIL,
						"Upgrade Handler not executed because the dependence on " + skipReason
								+ " had failed.", null);
			}

			long end = System.currentTimeMillis();

			if (status != null) {
				String executedtime = " in " + (end - start) + "ms.";

				String handler_name = currentHandler.getName();

				switch (status.getState()) {
				case UPGRADE_EXECUTED_BUT_FAIL:
					report.setProperty(handler_name, "Fail" + executedtime);
					break;
				case UPGRADE_EXECUTED_WITH_SUCCESS:
					report.setProperty(handler_name, "Success" + executedtime);
					break;
				case UPGRADE_NOT_EXECUTED:
					report.setProperty(handler_name, "Not Applicable" + executedtime);
					break;
				case UPGRADE_EXECUTED_WITH_WARNING:
					report.setProperty(handler_name, "Success with Warnings" + executedtime);
					break;

				case UPGRADE_NOT_EXECUTED_BECAUSE_DEPENDENCE_FAIL:
					report.setProperty(handler_name, "Implicit Fail" + executedtime);
					break;

				case UPGRADE_IS_OUTDATED:
					report.setProperty(handler_name, "Fail" + executedtime);
					break;

				default:
					// this is an unknown state
					report.setProperty(handler_name, "Status Unknown" + executedtime);
					break;
				}

				// The stored ".status" value is what the next run passes back to the handler and
				// what getLastStatusForHandler returns.
				report.setProperty(handler_name + SUFFIX_STATUS_PROPERTY, Byte.toString(status.getState()));

				if (status.getResult() != null) {
					report.setProperty(handler_name + SUFFIX_RESULT_PROPERTY, status.getResult());
				}

				if (status.getCauseError() != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					status.getCauseError().printStackTrace(new PrintStream(out));

					report.setProperty(handler_name + SUFFIX_EXCEPTION_PROPERTY, out.toString());
				}
			} else {
				// Reached when the handler threw or returned a null status. Both cases are stored
				// as a failure with status 1.
				report.setProperty(currentHandler.getName(), "Fail in " + (end - start) + "ms.");
				report.setProperty(currentHandler.getName() + SUFFIX_STATUS_PROPERTY,
						Byte.toString(UPGRADE_EXECUTED_BUT_FAIL));
			}
		}
		// The report is saved even when handlers failed, with the overall result under the
		// "status" key.
		this.saveUpgradeReport(actual_version, version, currentDate, report, upgrade_success);
	}

	/**
	 * Returns the report for the last upgrade.
	 * 
	 * @return Properties, the last upgrade report; null if no application was
	 *         upgraded
	 */
	public Properties getLastUpgradeReport() throws Exception {
		return this.getUpgradeReport("current_report.upgrade");
	}

	/**
	 * Returns the upgrade report stored in root repository with the name passed
	 * in arguments.
	 * 
	 * @param filename
	 *            the name of the file to return
	 * @exception Exception
	 *                if any problem occurs.
	 * 
	 * 
	 */
	public Properties getUpgradeReport(String filename) throws Exception {
		InputStream stream = SMDRepository.getInstance().getConfigFileAsStream("upgrader", filename);

		if (stream != null) {
			Properties oldproperties = new Properties();

			try {
				oldproperties.load(stream);
			} finally {
				stream.close();
			}

			return oldproperties;
		}

		return null;
	}

	/**
	 * Returns the list of upgrade reports stored in root repository.
	 * 
	 * @return String[] list of filename
	 * @exception Exception
	 *                if any problem occurs
	 * 
	 * 
	 */
	public String[] getListUpgradeReports() throws Exception {
		String[] nodes = SMDRepository.getInstance().listFilesFromNode("upgrader");

		return nodes;
	}

	private Properties backupCurrentReport() throws IOException {
		InputStream stream = SMDRepository.getInstance().getConfigFileAsStream("upgrader", "current_report.upgrade");

		if (stream != null) {
			Properties oldproperties = new Properties();

			try {
				oldproperties.load(stream);
			} finally {
				stream.close();
			}

			String name = oldproperties.getProperty(REPORT_FILENAME_KEY);

			// backup the report
			ByteArrayOutputStream outstream = new ByteArrayOutputStream();
			oldproperties.store(outstream, null);

			try {
				SMDRepository.getInstance().storeConfiguration("upgrader", name,
						new ByteArrayInputStream(outstream.toString().getBytes()));
			} catch (SMDException e) {
				SMDLogger.exception("[SMDUpgradeManager.backupCurrentReport] Error occured", e);
				throw new IOException(e.toString());
			}

			return oldproperties;
		}

		return null;
	}

	public Properties getMaintenanceModeConfig() throws IOException {
		// The node name is read and written with the same spelling in both methods, so it must be
		// changed in both places together.
		InputStream stream = SMDRepository.getInstance().getConfigFileAsStream("maitenance", "smd.mode.properties");

		if (stream != null) {
			Properties properties = new Properties();
			try {
				properties.load(stream);
			} finally {
				stream.close();
			}
			return properties;
		}

		return null;
	}

	public void updateMaintenanceModeConfig(Properties conf) throws IOException {
		if (conf == null) {
			return;
		}

		SimpleDateFormat formatter = new SimpleDateFormat(REPORT_DATE_PATTERN);

		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		// The formatted date becomes the header comment line of the stored properties file.
		conf.store(outstream, formatter.format(new Date()));

		try {
			SMDRepository.getInstance().storeConfiguration("maitenance", "smd.mode.properties",
					new ByteArrayInputStream(outstream.toString().getBytes()));
		} catch (SMDException e) {
			SMDLogger.exception("Error to update the SMD maitenance mode configuration.", e);
			throw new IOException(e.toString());
		}
	}

	/**
	 * Saves the upgrade report in repository.
	 * 
	 * @param actual_version
	 *            the actual version of the application, or an unic timestamp
	 *            linked with it
	 * @param version
	 *            the version of the application
	 * @param currentDate
	 *            current datetime
	 * @param report
	 *            the upgrade report
	 * @param upgrade_success
	 *            if the upgrader is success
	 * @exception IOException
	 *                if any problem occurs during the save
	 */
	private void saveUpgradeReport(String actual_version, String version, Date currentDate, Properties report,
			boolean upgrade_success) throws IOException {
		SimpleDateFormat formatter = new SimpleDateFormat(REPORT_DATE_PATTERN);
		SimpleDateFormat shortformatter = new SimpleDateFormat(REPORT_SHORT_DATE_PATTERN);

		report.setProperty(REPORT_INFORMATION_KEY,
				("Executed " + formatter.format(currentDate) + " for the version " + actual_version));

		// update the information
		report.setProperty(REPORT_VERSION_KEY, version);

		int ind = actual_version.indexOf('(');
		// executeUpgrade has already checked that '(' exists. Trimming drops the space before the
		// parenthesis.
		String shortVersion = actual_version.substring(0, ind).trim();

		// Only plain spaces are replaced. "Release 1 (42)" becomes "Release_1_" followed by the
		// yy_MM_dd_HH_mm_ss timestamp.
		String fileName = shortVersion.replaceAll(" ", "_") + "_" + shortformatter.format(currentDate);

		report.setProperty(REPORT_FILENAME_KEY, fileName);
		report.setProperty(REPORT_STATUS_KEY, Boolean.toString(upgrade_success));

		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		report.store(outstream, null);

		try {
			SMDRepository.getInstance().storeConfiguration("upgrader", "current_report.upgrade",
					new ByteArrayInputStream(outstream.toString().getBytes()));
		} catch (SMDException e) {
			SMDLogger.exception("[SMDUpgradeManager.saveUpgradeReport] Error occured "
					+ "while storing configuration;actual_version=" + actual_version + ", version=" + version
					+ ",report= " + report.toString(), e);
			throw new IOException(e.toString());
		}
	}

	/**
	 * Returns the current state of the application, according the last upgrade
	 * executed.
	 * 
	 * @param version_timestamp_witness
	 *            the actual version of the application, or an unic timestamp
	 *            linked with it
	 * @return byte the current state of the application
	 */
	public byte getCurrentStatus(String version_timestamp_witness) throws Exception {
		String force = SMDManager.getInstance().getServerFrame().getServiceProps()
				.getProperty(SMD_UPGRADER_FORCE_SUCCESS_STATUS);

		// With the flag set, every caller sees success without any report being read.
		// executeUpgrade then takes last statuses from the backed-up report instead of marking
		// them outdated.
		if (force != null && force.equals("true")) {
			return UPGRADE_EXECUTED_WITH_SUCCESS;
		}

		Properties report = this.getLastUpgradeReport();

		if (report == null) {
			return UPGRADE_NOT_EXECUTED;
		}

		String version = report.getProperty(REPORT_VERSION_KEY);
		String status = report.getProperty(REPORT_STATUS_KEY);

		// Any argument other than the stored version means outdated. A missing or non-"true"
		// status value (case ignored) counts as a failure.
		if (version_timestamp_witness.equals(version)) {
			if (Boolean.valueOf(status).booleanValue()) {
				return UPGRADE_EXECUTED_WITH_SUCCESS;
			} else {
				return UPGRADE_EXECUTED_BUT_FAIL;
			}
		}

		return UPGRADE_IS_OUTDATED;
	}

	/**
	 * Returns the last status for the classname handler.
	 * 
	 * @param classname
	 *            the full name of the class providing the upgrade
	 * @exception IllegalArgumentException
	 *                if the classname is not known
	 * @exception Exception
	 *                if any problem occurs
	 */
	public byte getLastStatusForHandler(String classname) throws Exception {
		if (classname == null) {
			throw new IllegalArgumentException("Unable to find the handler '" + classname + "'.");
		}

		Properties report = this.getLastUpgradeReport();

		if (report == null) {
			return UPGRADE_NOT_EXECUTED;
		}

		IGenericTask[] handlers = SMDTaskManager.getInstance().getTasks(IUpgradeHandler.class);

		if (handlers == null) {
			throw new IllegalArgumentException("No handlers available in repository.");
		}

		String name_handler = null;

		for (int i = 0; i < handlers.length; i++) {
			IGenericTask current = handlers[i];

			// If several handlers share the class name, the last one in the array wins.
			if (current.getClass().getName().equals(classname)) {
				name_handler = current.getName();
			}
		}

		if (name_handler == null) {
			throw new IllegalArgumentException("Unable to find the handler '" + classname + "'.");
		}

		String last_result = report.getProperty(name_handler + SUFFIX_STATUS_PROPERTY);

		if (last_result == null) {
			last_result = report.getProperty(name_handler);

			// the handler is not part of the last report
			if (last_result == null) {
				return UPGRADE_NOT_EXECUTED;
			}

			// Fallback for reports without ".status" entries. "Fail" is tested first, so "Implicit
			// Fail" maps to a failure, and "Success with Warnings" maps to plain success rather
			// than warning. "Not Applicable" and "Status Unknown" map to not executed.
			if (last_result.indexOf("Fail") != -1) {
				return UPGRADE_EXECUTED_BUT_FAIL;
			} else {
				if (last_result.indexOf("Success") != -1) {
					return UPGRADE_EXECUTED_WITH_SUCCESS;
				} else {
					return UPGRADE_NOT_EXECUTED;
				}
			}
		}

		return Byte.parseByte(last_result);
	}

}
