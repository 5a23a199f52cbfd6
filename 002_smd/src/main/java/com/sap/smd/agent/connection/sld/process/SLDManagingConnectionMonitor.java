/*
 * Runs a low-priority daemon thread that asks SLD for the agent's managing-system association at
 * intervals and, when a new one is reported, rewrites the agent's connection settings. start()
 * launches the thread over run(). run() waits three minutes, then each cycle refreshes the
 * test-connection status, fetches the association, checks that its host resolves, saves the new
 * connection config, deletes the stored user and password keys and reports a status back to SLD.
 * After each cycle, await() sleeps for the configured wakeup time. The thread and
 * reloadSLDConfiguration share mm_waitLock: a reload restarts a stopped thread and notifies the
 * lock to cut the current wait short. mm_running and mm_thread decide when a thread leaves its
 * loop.
 */
package com.sap.smd.agent.connection.sld.process;

import com.sap.sld.api.wbem.exception.CIMException;
import com.sap.smd.agent.SMDAgent;
import com.sap.smd.agent.connection.ManagingConnectionManipulator;
import com.sap.smd.agent.connection.sld.ISLDConfigurationListener;
import com.sap.smd.agent.connection.sld.SLDConfigurationLoader;
import com.sap.smd.agent.connection.sld.SLDManagingAssociationInfo;
import com.sap.smd.agent.connection.sld.SLDQueryBuilder;
import com.sap.smd.agent.connection.sld.SLDUtils;
import com.sap.smd.agent.connection.sld.error.SLDConfigurationMissingException;
import com.sap.smd.agent.connection.sld.error.SLDCredentialsMissingException;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.manager.SMDException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * SLDManagingConnectionMonitor verifier parameters stored into SLD
 * <br>
 * Description:
 * <br>
 * <br>The class SLDManagingConnectionMonitor verifier parameters stored into SLD
 *
 */


public class SLDManagingConnectionMonitor implements Runnable, ISLDConfigurationListener {

	/** Single instance of SLDManagingConnectionMonitor */
	private static SLDManagingConnectionMonitor instance = null;

	/** Signals if the Thread is running */
	private volatile boolean mm_running = false;

	/** The thread most recently started; an older thread leaves its loop when it sees another one here */
	private volatile Thread mm_thread = null;
	
	/**
	 * Only used for the log line. Each cycle sets it to the current time plus one interval.
	 */
	private GregorianCalendar mm_nextTry = null;
	
	/**
	 * Lock used by the waits in run and await. reloadSLDConfiguration takes it and calls notify to
	 * end a pending wait early, which works only because both sides use the same object.
	 */
	private Object mm_waitLock = new Object();

	/**
	 * Constructor
	 */
	private SLDManagingConnectionMonitor() {
		// Registers the instance with the query builder as a configuration listener. Because
		// getInstance creates the instance only once, this registration happens once per process.
		SLDQueryBuilder.getInstance().addConfListener(this);
	}
	
	/**
	 * Suspend the thread between two runs 
	 */
	private void await() {
		// Sets mm_nextTry to now plus the wakeup time, logs it, then sleeps that long unless
		// notified. For example, a wakeup of 600000 ms at 10:00:00 gives 10:10:00. Holding the
		// lock from the calculation through the wait means a reload that arrives meanwhile blocks
		// until wait releases the lock, so its notify is not lost.
		synchronized (mm_waitLock) {
			try {
				if (this.mm_nextTry == null)
				{
					mm_nextTry = new GregorianCalendar();
				}
				mm_nextTry.setTimeInMillis(System.currentTimeMillis());
				mm_nextTry.add(Calendar.MILLISECOND, SLDQueryBuilder.getInstance().getSldManagingCheckerwakeupTime());
				// The log line is skipped while initialisation is not OK, but the wait below still
				// happens.
				if (SLDQueryBuilder.getInstance().isInitOk() && SMDSystemLogger.canLog(300)){
					displayInLogNextTry();
				}
				mm_waitLock.wait(SLDQueryBuilder.getInstance().getSldManagingCheckerwakeupTime());
			} catch (InterruptedException e) {
				// An interrupt clears mm_running, so the loop in run ends once the finally block
				// returns.
				SMDSystemLogger.exception("SLDManagingConnectionMonitor thread stopped due to an unknown error.", e);
				mm_running = false;
			}
		}
	}
	
	/**
	 * Body of the SLD-AssocWatcher thread.
	 */
	public void run() {
		// The first check is delayed by 3*60*1000 = 180000 ms, three minutes, unless a
		// configuration reload notifies the lock sooner.
		synchronized (mm_waitLock) {
			try {
				mm_waitLock.wait(3*60*1000);
			} catch (InterruptedException e) {
				SMDSystemLogger.exception("SLDManagingConnectionMonitor thread stopped due to an unknown error.", e);
				mm_running = false;
			}
		}
		// The loop ends when stop or an interrupt clears mm_running, or when start has since
		// recorded a newer thread. An older thread leaves the next time it reaches this check.
		while (mm_running && mm_thread == Thread.currentThread())
		{
			try {
				// This runs every cycle, before the init check, so the connection status is
				// refreshed even when initialisation is not OK.
				SLDQueryBuilder.getInstance().updateTestConnectionStatus();
				
				// When initialisation is not OK, the cycle does nothing more and goes straight to
				// await in the finally block.
				if (SLDQueryBuilder.getInstance().isInitOk()) {
					
					SLDManagingAssociationInfo info = SLDQueryBuilder.getInstance().retrieveDiagnosticsAgentMonitoringSystemAssociation();
					
					// A null info skips all connection changes; only the agent status update at
					// the end of this block runs.
					if(info != null)
					{
						ManagingConnectionManipulator connManipulator = new ManagingConnectionManipulator();
						// Stays null unless one branch below resolves a host. The save step
						// further down runs only when it is set.
						Properties communication_properties = null;
						
						// Status 0x81 takes host, port and protocol from the pseudo-association
						// fields, while 0x1 further down takes the message server host and HTTP
						// port. The two values are exclusive, so at most one branch runs per
						// cycle.
						if ((info.getOperationalStatus() == 0x81 )) {
							if (SMDSystemLogger.canLog(300)) SMDSystemLogger.info("[SLDManagingConnectionMonitor] SLD GUID has changed, the connection settings will be update. [MODE PSEUDO ASSOCIATION]");
							// WE HAVE A NEW ASSOCIATION, MODIFY THE CONNECTOR FILES FOR NEW SETTINGS
							if (SMDSystemLogger.canLog(100)) {
								SMDSystemLogger.debug("[SLDManagingConnectionMonitor] " + "Detected new managing system connection settings in SLD, restart the connector to take the new settings.");							
								SMDSystemLogger.debug(new StringBuffer()
										.append("[SLDManagingConnectionMonitor]  new. Host: ")
										.append(info.getHostname_BY_PSEUDO_ASSOC())
										.append(" new. Port: ")
										.append(info.getPort_BY_PSEUDO_ASSOC())
										.append(" protocol: ")
										.append(info.getCom_protocol_BY_PSEUDO_ASSOC())
										.toString());
							}
							
							// All three fields must be present and the protocol must not be the
							// string "0". Otherwise the else branch reports status 258 and skips
							// the association.
							if (info.getHostname_BY_PSEUDO_ASSOC() != null &&
									info.getPort_BY_PSEUDO_ASSOC() != null &&
									info.getCom_protocol_BY_PSEUDO_ASSOC() != null &&
									info.getCom_protocol_BY_PSEUDO_ASSOC().equals("0") == false
									) {							
								
								try {
									//check if the hostname can be resolved by the agent
									InetAddress.getByName(info.getHostname_BY_PSEUDO_ASSOC());
									//everything should be ok
									communication_properties = new Properties();
									communication_properties.setProperty("protocol", info.getCom_protocol_BY_PSEUDO_ASSOC());
									communication_properties.setProperty("host", info.getHostname_BY_PSEUDO_ASSOC());
									communication_properties.setProperty("port", String.valueOf(info.getPort_BY_PSEUDO_ASSOC()));
								} catch(UnknownHostException e) {
									SMDSystemLogger.error(new StringBuffer()
											.append("[SLDManagingConnectionMonitor] Cannot resolved the hostname '")
											.append(info.getHostname_BY_PSEUDO_ASSOC())
											.append("' from agent network, the sld association will be skip.")
											.toString());

									if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug(e.toString(),e);
									
									try {
										// An unresolved pseudo-association host reports status
										// 389. A failure of that report is logged here, so the
										// outer handlers do not also run.
										SLDUtils.updateTimeOfLastStateChange(389);
									}
									catch(Exception e1) {
										SMDSystemLogger.error(new StringBuffer()
										.append("Cannot update agent status in SLD repository (")
										.append(e1.toString())
										.append(").")
										.toString());
										if (SMDSystemLogger.canLog(500)) SMDSystemLogger.exception("Cannot update agent status in SLD", e1);
									}
								}
							}
							else {
								// This call has no local try, so an exception here lands in an
								// outer catch, which then tries to report 258 again.
								SLDUtils.updateTimeOfLastStateChange(258);
								if (SMDSystemLogger.canLog(400)) SMDSystemLogger.warning(new StringBuffer()
										.append("[SLDManagingConnectionMonitor] SLD GUID has changed, but skip this association because it is incorrect [MODE PSEUDO ASSOCIATION], Host: ")
										.append(info.getHostname_BY_PSEUDO_ASSOC())
										.append(" new. Port: ")
										.append(info.getPort_BY_PSEUDO_ASSOC())
										.append(" protocol: ")
										.append(info.getCom_protocol_BY_PSEUDO_ASSOC())
										.toString());
							}
						}
						
						if ((info.getOperationalStatus() == 0x1 )) {
							if (SMDSystemLogger.canLog(300)) SMDSystemLogger.info("[SLDManagingConnectionMonitor] SLD GUID has changed, the connection settings will be update. [MODE SLDSSOCIATION]");
							// WE HAVE A NEW ASSOCIATION, MODIFY THE CONNECTOR FILES FOR NEW SETTINGS
							if (SMDSystemLogger.canLog(100)) {
								SMDSystemLogger.debug("[SLDManagingConnectionMonitor] " + "Detected new managing system connection settings in SLD, restart the connector to take the new settings.");
								SMDSystemLogger.debug(new StringBuffer()
										.append("[SLDManagingConnectionMonitor]  new. Host: ")
										.append(info.getHostname_msgsrv_BY_ASSOC())
										.append(" new. Port: ")
										.append(info.getHttpport_msgsrv_BY_ASSOC())
										.toString());
							}
							
							try {
								//check if the hostname can be resolved by the agent
								InetAddress.getByName(info.getHostname_msgsrv_BY_ASSOC());
								//everything should be ok
								communication_properties = new Properties();
								// In this mode the protocol is fixed to 6 instead of being read
								// from SLD.
								communication_properties.setProperty("protocol", String.valueOf(6));
								communication_properties.setProperty("host", info.getHostname_msgsrv_BY_ASSOC());
								communication_properties.setProperty("port", String.valueOf(info.getHttpport_msgsrv_BY_ASSOC()));
							} catch(UnknownHostException e) {
								SMDSystemLogger.error(new StringBuffer()
										.append("[SLDManagingConnectionMonitor] Cannot resolved the hostname '")
										.append(info.getHostname_msgsrv_BY_ASSOC())
										.append("' from agent network, the sld association will be skip.")
										.toString());

								if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug(e.toString(),e);
								
								try {
									// An unresolved message server host reports status 261 here,
									// where the pseudo-association branch reports 389.
									SLDUtils.updateTimeOfLastStateChange(261);
								}
								catch(Exception e1) {
									SMDSystemLogger.error(new StringBuffer()
									.append("Cannot update agent status in SLD repository (")
									.append(e1.toString())
									.append(").")
									.toString());
									if (SMDSystemLogger.canLog(500)) SMDSystemLogger.exception("Cannot update agent status in SLD", e1);
								}
							}
						}
						
						// Reached only when a host resolved in this cycle. The URL is built before
						// saving so it can be reported once the save is done.
						if (communication_properties != null) {
							String managing_system_url = ManagingConnectionManipulator.buildConnectionURL(communication_properties.getProperty("host"),
									communication_properties.getProperty("port"), 
									Integer.parseInt(communication_properties.getProperty("protocol")));
							
							Properties additionalProps = new Properties();
							additionalProps.setProperty("smdserver.connection.requiresAuthentication", "yes");
							// The association GUID is saved along with the new settings.
							// cleanGUIDRuntimeproperties removes this same key.
							additionalProps.setProperty("sld.association.guid", info.getSldAssociationGuid());
							
							
							connManipulator.saveNewConfig(communication_properties, false,additionalProps);
							
							
							// clean secure store settings
							try {
								// Each key is deleted in its own try, so a failure on the user key
								// still lets the password key be deleted, and neither failure
								// blocks the status report below.
								SecureStorage.getAgentSecureStore().deletePair("smd/agent/User"); 
							}
							catch(Exception e) {
								if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("Cannot delete the key smd/agent/User in secure store ", e);
							}
							
							try {
								SecureStorage.getAgentSecureStore().deletePair("smd/agent/Password");
							}
							catch(Exception e) {
								if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("Cannot delete the key smd/agent/Password in secure store ", e);
							}
							
							if (SMDSystemLogger.canLog(100)) {
								SMDSystemLogger.debug("SLD assignment process finish.");
							}
							
							// Status 2 with the new URL is reported only after the config was
							// saved and both deletions were attempted.
							SLDUtils.updateTimeOfLastStateChange(2, managing_system_url);
						}
					}
					
					// Runs whenever initialisation is OK, whether or not an association was
					// applied in this cycle.
					SLDUtils.updateAgentStatusInSLD();
					
				}
			} catch (UnknownHostException e) {
				// An UnknownHostException raised outside the two local resolution handlers is only
				// logged. Unlike the CIM and general cases, no status is written to SLD.
				SMDSystemLogger.exception(new StringBuffer()
				.append("SLDManagingConnectionMonitor: Cannot check sld associations (agent host unknown), next try in ")
				.append(SLDQueryBuilder.getInstance().getSldManagingCheckerwakeupTime())
				.append(" ms.")
				.toString(), e);
			} catch (SLDConfigurationMissingException e) {
				// Missing configuration, like missing credentials below, is only logged, and the
				// loop retries after the next wait.
				SMDSystemLogger.exception(new StringBuffer()
				.append("[SLDManagingConnectionMonitor] Cannot check sld associations (sld configuration missing), next try in ")
				.append(SLDQueryBuilder.getInstance().getSldManagingCheckerwakeupTime())
				.append(" ms.")
				.toString(), e);
			} catch (SLDCredentialsMissingException e) {
				SMDSystemLogger.exception(new StringBuffer()
				.append("[SLDManagingConnectionMonitor] Cannot check sld associations (sld usr/pwd missing), next try in ")
				.append(SLDQueryBuilder.getInstance().getSldManagingCheckerwakeupTime())
				.append(" ms.")
				.toString(), e);
			} catch (CIMException e) {
				SMDSystemLogger.exception(new StringBuffer()
				.append("[SLDManagingConnectionMonitor] Cannot check sld associations (SLD CIM Error), next try in ")
				.append(SLDQueryBuilder.getInstance().getSldManagingCheckerwakeupTime())
				.append(" ms.")
				.toString(), e);
				// Status 258 is reported only when initialisation is OK. Its own failure is
				// logged, not rethrown, so the finally block still reaches await.
				try {
					if (SLDQueryBuilder.getInstance().isInitOk())
					{
						SLDUtils.updateTimeOfLastStateChange(258);
					}
				}
				catch(Exception e2) {
					SMDSystemLogger.error(new StringBuffer()
					.append("Cannot update agent status in SLD repository (")
					.append(e2.toString())
					.append(").")
					.toString());
					if (SMDSystemLogger.canLog(500)) SMDSystemLogger.exception("Cannot update agent status in SLD", e2);
				}
			} catch (Exception e) {
				// Catches anything else, including runtime errors from building the URL or saving
				// the config, and handles it like the CIM case.
				SMDSystemLogger.exception(new StringBuffer()
				.append("[SLDManagingConnectionMonitor] Cannot check sld associations (Unknown error), next try in ")
				.append(SLDQueryBuilder.getInstance().getSldManagingCheckerwakeupTime())
				.append(" ms.")
				.toString(), e);
				try {
					if (SLDQueryBuilder.getInstance().isInitOk()){
						SLDUtils.updateTimeOfLastStateChange(258);
					}
				}
				catch(Exception e2) {
					SMDSystemLogger.error(new StringBuffer()
					.append("Cannot update agent status in SLD repository (")
					.append(e2.toString())
					.append(").")
					.toString());
					if (SMDSystemLogger.canLog(500)) SMDSystemLogger.exception("Cannot update agent status in SLD", e2);
				}
			}
			finally {
				// Runs after every cycle, including failed ones, so each cycle is followed by a
				// call to await.
				await();
			}
		}
	}
	
	/** Display routine */
	private void displayInLogNextTry() {
		// Logs only when the SLD configuration is initialised and at least one await call has set
		// mm_nextTry.
		if (SLDQueryBuilder.getInstance().isSLDConfigurationInitOk()) {
			if (mm_nextTry!=null &&  mm_nextTry.getTime() != null && SMDSystemLogger.canLog(100)){
				SMDSystemLogger.debug(
						new StringBuffer()
						.append("[SLDManagingConnectionMonitor ")
						.append(SLDQueryBuilder.getInstance().getUrl_display())
						.append("] Managing System Association will be rechecked at ")
						.append(mm_nextTry.getTime().toString())
						.toString());
			}
		}
	}
	
	/**
	 * Return a single instance of SLDManagingConnectionMonitor
	 * <br>
	 * 
	 * @return a single instance of SLDManagingConnectionMonitor
	 */
	public static synchronized SLDManagingConnectionMonitor getInstance() {
		// Synchronized lazy creation, so concurrent first calls produce one instance and register
		// one listener.
		if (instance == null)
		{
			instance = new SLDManagingConnectionMonitor();
		}
		return instance;
	}

	/**
	 * Returns <code>true</code> if the thread is really running, <code>false</code> otherwise.
	 * 
	 * @return Returns if the thread is really running
	 */
	public boolean isRunning() {
		// Reports only the flag. After stop, the thread may still be inside a wait until it wakes
		// and sees the cleared flag.
		if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug(new StringBuffer().append("[SLDManagingConnectionMonitor] Thread running ? ").append(mm_running).toString());
		return mm_running;
	}
	
	/**
	 * Start the thread
	 * <br>
	 */
	public void start() {
		// Without an initialised SLD configuration, no thread is created and the flag is set to
		// false.
		if (SLDQueryBuilder.getInstance().isSLDConfigurationInitOk()) {
			mm_running = true;
			Thread sldrefThread = new Thread(this, "SLD-AssocWatcher");
			// Recorded before the thread starts, so the new thread passes the identity check in
			// run. Any older thread still waiting leaves its loop when it wakes.
			mm_thread = sldrefThread;
			// As a daemon, this thread does not keep the JVM alive on its own.
			sldrefThread.setDaemon(true);
			sldrefThread.setPriority(Thread.MIN_PRIORITY);
			sldrefThread.start();
			if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("[SLDManagingConnectionMonitor] Thread started.");
			int ms = SLDQueryBuilder.getInstance().getSldManagingCheckerwakeupTime();
			// Integer division to whole minutes, used for the log only: 90000 ms shows as 1
			// minute, and anything under 60000 ms shows as 0.
			ms = ms / 60000;
			SMDSystemLogger.info(
					new StringBuffer()
					.append("[SLDManagingConnectionMonitor ")
					.append(SLDQueryBuilder.getInstance().getUrl_display())
					.append("] Managing System Association will be checked every ")
					.append(ms)
					.append(" minutes.")
					.toString());
		}
		else {
			mm_running = false;
		}
	}
	
	/**
	 * Stop the thread
	 * <br>
	 */
	public void stop() {
		// Only clears the flag and does not notify the lock, so the thread exits after its current
		// wait or cycle ends.
		mm_running = false;
		if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("[SLDManagingConnectionMonitor] Thread stopped.");	
	}
	
	public synchronized void cleanGUIDRuntimeproperties() throws SMDException 
	{		 
		Properties conf_p = SMDAgent.getRuntimeProperties(true);
		
		// An empty property set returns at once, leaving both the file and the SLD agent instance
		// untouched.
		if (conf_p.size() == 0) {
			return;
		}
	
		conf_p.remove("sld.association.guid");
		try {
			if (SMDSystemLogger.canLog(300)) SMDSystemLogger.info("Remove GUID from agent configuration file.");
			// The file is rewritten before the GUID is removed in SLD, so a failed file update
			// skips the SLD removal. Either failure is wrapped in SMDException.
			SMDAgent.updateAgentConfigurationRuntime(conf_p,"FILE UPDATED BY 'SLD-AssocWatcher' Thread (action: clean GUID property)",true);
			if (SMDSystemLogger.canLog(300)) SMDSystemLogger.info("Remove GUID from agent sld instance.");
			SLDQueryBuilder.getInstance().removeGUIDFromSLDAgentInstance();
		} catch (Exception e) {
			throw new SMDException("Cannot remove SLD guid association from agent configuration", e);
		}
	}

	public void reloadSLDConfiguration(SLDConfigurationLoader conf) {
		synchronized (mm_waitLock){
			// A stopped monitor is restarted when the configuration reloads. start still declines
			// if the configuration is not initialised.
			if (!this.mm_running){
				if (SMDSystemLogger.canLog(100)) SMDSystemLogger.debug("[SLDManagingConnectionMonitor] Restart thread.");
				start();
			}
			if (mm_waitLock != null){
				// This method holds the lock, so a thread just started above cannot be waiting
				// yet. notify wakes one thread that is already waiting, ending its wait early so
				// it checks again at once.
				mm_waitLock.notify();
			}
			// Logs mm_nextTry as it stands. The woken thread recomputes it only when its next
			// cycle reaches await.
			displayInLogNextTry();
		}
	}

}
