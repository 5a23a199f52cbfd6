/*
 * Stands locally for a remote agent handle. The remote handle is wrapped in an ASIO proxy that
 * times calls out, and the constructor copies host names, id and version from it. If the agent
 * reports the server-name feature, it also copies the server name and instance number; most
 * getters then answer from these cached fields. Remote reads happen while holding the
 * RemoteAccessUtil lock, and a locked flag lets the finally block release the lock only when an
 * exception left it held. The class also wraps the agent context and keeps one ExecutionStatistic
 * per key in a Hashtable, which it lists sorted by id.
 */
package com.sap.smd.local;

import com.sap.smd.AgentVersion;
import com.sap.smd.SMDManager;
import com.sap.smd.api.AgentFeature;
import com.sap.smd.api.IAgentContext;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionStatistic;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.asio.AsioFactory;
import com.sap.smd.server.exec.asio.TimeOutError;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class AgentHandleWrapper implements ISMDAgentHandle {

	/**
	 * Prepended to the host name fields under strict naming. getFullQualifiedName strips it again
	 * before parsing the address.
	 */
	static final String STRICTNAMING_PREFIX = "#";
	private ISMDAgentHandle mm_handle;
	private ISMDAgentHandle mm_asioHandle;
	private AgentContextWrapper mm_agentContext;
	protected String m_serverName;
	protected String m_instanceNumber;
	protected String m_canonicalHostName;
	protected String m_hostName;
	protected String m_hostAddress;
	protected String m_fullQualifiedName;
	/**
	 * Field initializers run before the constructor body, so setRemoteHandle in the constructor
	 * already uses this value. The default is 10001 ms, and a non-numeric property makes
	 * Integer.valueOf throw, which aborts construction.
	 */
	public int TIMEOUT_REMOTECALL_MS = Integer.valueOf(SMDManager.getInstance().getServiceFrameProps().getProperty("smd.asio.remote.time.out.ms", "10001")).intValue();
	/**
	 * Read from the same properties as the normal timeout; the default is 600001 ms.
	 */
	public int TIMEOUT_LONG_REMOTECALL_MS = Integer.valueOf(SMDManager.getInstance().getServiceFrameProps().getProperty("smd.asio.remote.time.out.long.ms", "600001")).intValue();

	private String m_host;
	protected String m_id;
	private AgentVersion m_version;
	private String m_originalVersion;
	/**
	 * Maps each statistic key to its ExecutionStatistic. getStatistic fills it on first use of a
	 * key.
	 */
	private Hashtable mm_statistics = new Hashtable();
	public static final String START_APPLICATIONS_STAT_KEY = "agent.statistics.start.applications";
	public static final String STOP_APPLICATIONS_STAT_KEY = "agent.statistics.stop.applications";
	public static final String DEPLOY_CONFIGURATION_STAT_KEY = "agent.statistics.deploy.application.configuration";
	public static final String DEPLOY_APPLICATION_STAT_KEY = "agent.statistics.deploy.application";
	public static final String DEPLOY_ALL_APPLICATIONS_STAT_KEY = "agent.statistics.deploy.all.applications";
	public static final String CONFIGURE_AGENT_STAT_KEY = "agent.statistics.configure";
	public static final String REMOVE_APPLICATION_STAT_KEY = "agent.statistics.remove.application";

	/**
	 * setRemoteHandle must run first because every remote read below goes through mm_asioHandle,
	 * which it creates.
	 */
	public AgentHandleWrapper(ISMDAgentHandle mi_handle) throws RemoteException {

		this.setRemoteHandle(mi_handle);
		this.initStatistics();

		boolean locked = false;
		try {
			// locked is set right after the lock is acquired. If one of the four remote getters
			// throws, the finally block then releases the lock exactly once.
			RemoteAccessUtil.acquireRemoteAccessLock();
			locked = true;
			this.m_canonicalHostName = mm_asioHandle.getCanonicalHostName();
			this.m_hostName = mm_asioHandle.getHostName();
			this.m_hostAddress = mm_asioHandle.getHostAddress();
			this.m_id = mm_asioHandle.getId();
			// The lock is released before determineVersion, which acquires and releases it on its
			// own.
			RemoteAccessUtil.releaseRemoteAccessLock();
			locked = false;

			// m_host is copied before any '#' prefix is applied, so getHost stays unprefixed under
			// strict naming.
			m_host = m_canonicalHostName; // Fallback
			determineVersion();
			mm_agentContext = new AgentContextWrapper(mm_asioHandle.getAgentContext(), this);
			// Without the feature, the server name is null and the instance number is "J??", the
			// same values used when fetching fails.
			if (mm_agentContext.checkSupportedFeature(AgentFeature.SOLUTION_MANAGER_SERVER_NAME)) {
				try {
					RemoteAccessUtil.acquireRemoteAccessLock();
					locked = true;
					this.m_serverName = mm_asioHandle.getServerName();
					this.m_instanceNumber = mm_asioHandle.getInstanceNumber();
					RemoteAccessUtil.releaseRemoteAccessLock();
					locked = false;
				} catch (Throwable e) {
					SMDLogger.error("Failed to retrieve Server Name - " + e.toString()); //$JL-I18N$
					this.m_serverName = null;
					this.m_instanceNumber = "J??";
				}
			} else {

				this.m_serverName = null;
				this.m_instanceNumber = "J??";
			}

			// With strict agent naming and a known server name, all name fields are prefixed with '#'
			// so that the new names never equal any former name.
			if (SMDManager.getInstance().useStrictAgentNaming() == true && m_serverName != null) {

				// Example: a host name "abc" becomes "#abc". m_host and m_id keep their unprefixed
				// values.
				this.m_canonicalHostName = STRICTNAMING_PREFIX + this.m_canonicalHostName;
				this.m_hostName = STRICTNAMING_PREFIX + this.m_hostName;
				this.m_hostAddress = STRICTNAMING_PREFIX + this.m_hostAddress;
			}
		} finally {
			if (locked) {
				RemoteAccessUtil.releaseRemoteAccessLock();
			}
		}
	}

	private void initStatistics() {
	}

	/**
	 * On failure, m_version is set to NOT_AVAILABLE and m_originalVersion stays null, so
	 * getVersion returns null. The finally block releases the lock on both paths.
	 */
	private void determineVersion() {
		String version = null;
		m_originalVersion = null;

		try {
			RemoteAccessUtil.acquireRemoteAccessLock();
			version = mm_asioHandle.getVersion();
		} catch (Exception e) {
			SMDLogger.exception("Error occurred when retrieving agent version.", e); //$JL-I18N$
			m_version = AgentVersion.NOT_AVAILABLE;
			return;
		} finally {
			RemoteAccessUtil.releaseRemoteAccessLock();
		}

		// Parsing happens only after a successful fetch. The raw string is kept so getVersion can
		// return it unchanged.
		m_version = AgentVersion.parse(version);
		m_originalVersion = version;

	}

	public String getHostName() throws RemoteException {
		return m_hostName;
	}

	public IAgentContext getAgentContext() throws RemoteException {
		return mm_agentContext;
	}

	public String getHostAddress() throws RemoteException {
		return m_hostAddress;
	}

	public String getCanonicalHostName() throws RemoteException {
		if ((SMDManager.getInstance().useStrictAgentNaming() == true) && (m_serverName != null)) {
		}
		return m_canonicalHostName;
	}

	public String getId() throws RemoteException {

		return m_id;
	}

	public String getHost() throws RemoteException {

		return m_host;
	}

	public String getVersion() throws RemoteException {
		return m_originalVersion;
	}

	public AgentVersion getAgentVersion() throws RemoteException {
		return m_version;
	}

	public String getFullQualifiedName() {
		if (m_fullQualifiedName == null) {
			String address = m_hostAddress;
			if (address.startsWith(STRICTNAMING_PREFIX)) {
				address = address.substring(STRICTNAMING_PREFIX.length());
			}
			StringTokenizer st = new StringTokenizer(address, ".");
			try {
				byte[] bytes = new byte[4];
				int pos = 0;
				while (st.hasMoreTokens()) {
					String element = st.nextToken();
					bytes[pos] = (byte) Integer.parseInt(element);
					pos++;
				}
				InetAddress agentInetAddress = InetAddress.getByAddress(bytes);
				m_fullQualifiedName = agentInetAddress.getCanonicalHostName();
			} catch (Exception e) {
				SMDLogger.exception("Failed to retrieve full-qualified host name", e);
			}

			if (m_fullQualifiedName == null) {
				m_fullQualifiedName = m_canonicalHostName;
			}
		}

		return m_fullQualifiedName;
	}

	public ISMDAgentHandle getRemoteHandle() {
		return mm_handle;
	}

	/**
	 * Replacing the handle rebuilds the proxy with the current TIMEOUT_REMOTECALL_MS. The cached
	 * names, id and version are not refreshed.
	 */
	public void setRemoteHandle(ISMDAgentHandle i_handle) {
		mm_handle = i_handle;
		// Wrap the remote handle in an ASIO proxy to give us the power to time out calls.
		mm_asioHandle = ((ISMDAgentHandle) AsioFactory.createAsioProxy(i_handle, new Class[] { classISMDAgentHandle == null ? (classISMDAgentHandle = classForName("com.sap.smd.api.ISMDAgentHandle")) : classISMDAgentHandle },
				TIMEOUT_REMOTECALL_MS));
	}

	public String getServerName() throws RemoteException {
		return m_serverName;
	}

	public String getInstanceNumber() throws RemoteException {
		return m_instanceNumber;
	}

	public ISMDAgentHandle getASIORemoteHandle() {
		return mm_asioHandle;
	}

	/**
	 * Returns the live table rather than a snapshot.
	 */
	public Hashtable getStatistics() {
		return mm_statistics;
	}

	public void setStatistics(Hashtable statistics) {
		mm_statistics = statistics;
	}

	/**
	 * Get-or-create synchronized on this, so concurrent callers with the same key receive one
	 * shared instance.
	 */
	public synchronized ExecutionStatistic getStatistic(String key) {

		ExecutionStatistic stats = null;
		stats = (ExecutionStatistic) mm_statistics.get(key);

		if (stats == null) {

			stats = new ExecutionStatistic(key);
			mm_statistics.put(key, stats);
		}

		return stats;
	}

	/**
	 * Each call appends a fresh StatEntry to the key's statistic and returns it for the caller to
	 * fill in.
	 */
	public StatEntry getStatisticEntry(String key) {

		ExecutionStatistic es = getStatistic(key);

		StatEntry se = new StatEntry();

		es.addStatEntry(se);

		return se;
	}

	public ExecutionStatistic[] getExecutionStatistics() {

		ExecutionStatistic[] rreturn;

		// Creates a list of all execution statistics currently stored. It is synchronized to avoid
		// concurrent modifications caused by the incremental filling of mm_statistics.
		synchronized (mm_statistics) {
			ArrayList list = new ArrayList();
			for (Enumeration en = (mm_statistics.elements()); en.hasMoreElements();) {
				ExecutionStatistic statistic = (ExecutionStatistic) en.nextElement();
				list.add(statistic);
			}
			// Converts the ArrayList to an array of type ExecutionStatistics
			rreturn = new ExecutionStatistic[list.size()];
			list.toArray(rreturn);
			// Sorts the array by means of a simple comparator.
			Arrays.sort(rreturn, new StatComparator());
		}

		return rreturn;
	}

	/**
	 * Compares against the name fetched through the timed proxy. On a mismatch it throws
	 * IllegalStateException and leaves m_serverName unchanged, and a TimeOutError is rethrown as
	 * RemoteException.
	 */
	public void setServerName(String mi_serverName) throws RemoteException, IllegalStateException {

		try {
			if (mm_asioHandle.getServerName().equals(mi_serverName)) {

				this.m_serverName = mi_serverName;

			} else {

				throw new IllegalStateException("[AgentHandleWrapper.setServerName]" + " Remote server name is different for "
						+ "the given one. Process aborted.");
			}
		} catch (TimeOutError toe) {

			throw new RemoteException("[AgentHandleWrapper.setServerName]" + " Setting aborted because of a time out error.", toe);
		}
	}

	/**
	 * Cached interface Class for the ASIO proxy, resolved on the first setRemoteHandle call.
	 */
	static Class classISMDAgentHandle;

	static Class classForName(String v) {
		try {
			return Class.forName(v);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Orders statistics ascending by getId using its compareTo.
	 */
	private static class StatComparator implements Comparator {

		public int compare(Object o1, Object o2) {

			ExecutionStatistic es1 = (ExecutionStatistic) o1;
			ExecutionStatistic es2 = (ExecutionStatistic) o2;

			return es1.getId().compareTo(es2.getId());
		}
	}
}
