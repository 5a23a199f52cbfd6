/*
 * Wraps a remote agent handle so that most identity queries are answered from local fields. The
 * constructor builds a timeout-bounded asio proxy through setRemoteHandle. Holding the shared
 * remote access lock, it then fetches the host names, id, version, agent context and, if that
 * feature is supported, the server name and instance number. It also keeps one ExecutionStatistic
 * per id in a Hashtable, creates each on first request, and returns them sorted by id.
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
     * Put in front of the canonical host name, host name and host address when strict agent naming
     * is on and a server name is known.
     */
    static final String STRICTNAMING_PREFIX = "#";

    private ISMDAgentHandle mm_handle = null;
    private ISMDAgentHandle mm_asioHandle = null;
    private AgentContextWrapper mm_agentContext;
    protected String m_serverName;
    protected String m_instanceNumber;
    protected String m_canonicalHostName;
    protected String m_hostName;
    protected String m_hostAddress;
    protected String m_fullQualifiedName;
    /**
     * Field initializers run before the constructor body, so this value is already set when the
     * constructor calls setRemoteHandle. It defaults to 10001 ms; a non-numeric property makes
     * Integer.valueOf throw while the object is being built.
     */
    public int TIMEOUT_REMOTECALL_MS = Integer.valueOf(SMDManager.getInstance().getServiceFrameProps().getProperty("smd.asio.remote.time.out.ms","10001"));
    public int TIMEOUT_LONG_REMOTECALL_MS = Integer.valueOf(SMDManager.getInstance().getServiceFrameProps().getProperty("smd.asio.remote.time.out.long.ms","600001"));
    private String m_host;
    protected String m_id;
    private AgentVersion m_version;
    private String m_originalVersion;
    
    private Hashtable mm_statistics = new Hashtable();
    public static final String START_APPLICATIONS_STAT_KEY="agent.statistics.start.applications";
    public static final String STOP_APPLICATIONS_STAT_KEY="agent.statistics.stop.applications";
    public static final String DEPLOY_CONFIGURATION_STAT_KEY="agent.statistics.deploy.application.configuration";
    public static final String DEPLOY_APPLICATION_STAT_KEY="agent.statistics.deploy.application";
    public static final String DEPLOY_ALL_APPLICATIONS_STAT_KEY="agent.statistics.deploy.all.applications";
    public static final String CONFIGURE_AGENT_STAT_KEY="agent.statistics.configure";
    public static final String REMOVE_APPLICATION_STAT_KEY="agent.statistics.remove.application";
    

    /**
     * The locked flag records whether the lock is currently held, so the finally block releases it
     * only if an exception left it acquired.
     */
    public AgentHandleWrapper(ISMDAgentHandle handle) throws RemoteException {
        setRemoteHandle(handle);
        initStatistics();
        boolean locked = false;
        try{
        	RemoteAccessUtil.acquireRemoteAccessLock();
        	locked = true;
        	// These calls go through the asio proxy, so each is cut off after
        	// TIMEOUT_REMOTECALL_MS instead of blocking indefinitely.
        	m_canonicalHostName = mm_asioHandle.getCanonicalHostName();
        	m_hostName = mm_asioHandle.getHostName();
        	m_hostAddress =  mm_asioHandle.getHostAddress();
        	m_id = mm_asioHandle.getId();
        	RemoteAccessUtil.releaseRemoteAccessLock();
        	locked = false;
        	// Set before the strict-naming prefix is applied, so getHost keeps the plain canonical
        	// name.
        	m_host = m_canonicalHostName;
        	// The lock must already be released here because determineVersion acquires and
        	// releases it itself.
        	determineVersion();
        	mm_agentContext = new AgentContextWrapper(mm_asioHandle.getAgentContext(), this);
        	if (mm_agentContext.checkSupportedFeature(AgentFeature.SOLUTION_MANAGER_SERVER_NAME)) {
        		try {
        			RemoteAccessUtil.acquireRemoteAccessLock();
        			locked = true;
        			 m_serverName = mm_asioHandle.getServerName();
                     m_instanceNumber = mm_asioHandle.getInstanceNumber();
                     RemoteAccessUtil.releaseRemoteAccessLock();
                     locked = false;
        		}catch(Throwable e) {
        			SMDLogger.error("Failed to retrieve Server Name - " + e.toString());
        			m_serverName = null;
                    m_instanceNumber = "J??";
        		}
        	}
        	else {
        		m_serverName = null;
                m_instanceNumber = "J??";
        	}
        	if(SMDManager.getInstance().useStrictAgentNaming() && m_serverName != null) {
        		m_canonicalHostName = STRICTNAMING_PREFIX + m_canonicalHostName;
        		m_hostName = STRICTNAMING_PREFIX + m_hostName;
        		m_hostAddress = STRICTNAMING_PREFIX + m_hostAddress;
        	}
        }
        finally{
        	if (locked) {
        		RemoteAccessUtil.releaseRemoteAccessLock();
        	}
        }
    }
    private void initStatistics(){
    }
    

    /**
     * Parse the incoming version string in order to create an Object representing
     * the version.
     */
    private void determineVersion() {
		// If the remote call fails, m_version becomes NOT_AVAILABLE and m_originalVersion stays
		// null. The finally block still releases the lock on that early return.
		String version = null;
		m_originalVersion = null;
		try{
			RemoteAccessUtil.acquireRemoteAccessLock();
	    	version = mm_asioHandle.getVersion();
		}catch (Exception e){
			SMDLogger.exception("Error occurred when retrieving agent version.", e);
			m_version = AgentVersion.NOT_AVAILABLE;
			return;
		}
		finally{
			RemoteAccessUtil.releaseRemoteAccessLock();
		}
		m_version = AgentVersion.parse(version);
		m_originalVersion= version;
		
    }
    
    public String getHostName() throws RemoteException {
        return m_hostName ;
    }

    public IAgentContext getAgentContext() throws RemoteException {
        return mm_agentContext ;
    }

    public String getHostAddress() throws RemoteException {
        return m_hostAddress ;
    }

    /**
     * Returns the value cached by the constructor, which already carries the strict-naming prefix
     * when that applied.
     */
    public String getCanonicalHostName() throws RemoteException{
    		if(SMDManager.getInstance().useStrictAgentNaming() && m_serverName != null) {
    			
    		}
        return  m_canonicalHostName;
    }

    public String getId() throws RemoteException {
        return  m_id;
    }

    public String getHost() throws RemoteException {
        return  m_host;
    }

    public String getVersion() throws RemoteException {
        return m_originalVersion ;
    }
    
    
    
    public AgentVersion getAgentVersion() throws RemoteException {
    	return m_version;
    }
    
    public String getFullQualifiedName(){
    	if(m_fullQualifiedName ==null){
    		// resolve the dotted host address; falls back to the canonical host name
    		String address = m_hostAddress;
    		if (address.startsWith(STRICTNAMING_PREFIX)) {
    			address = address.substring(STRICTNAMING_PREFIX.length());
    		}
    		StringTokenizer st= new StringTokenizer(address,".");
    		try{
	    		byte[] bytes= new byte[4];
	    		int pos=0;
	    		while(st.hasMoreTokens()){
	    			String element= st.nextToken();    			
	    			bytes[pos]=(byte) Integer.parseInt(element);
	    			pos++;
	    		}
	    		InetAddress agentInetAddress= InetAddress.getByAddress(bytes);
	    		m_fullQualifiedName=agentInetAddress.getCanonicalHostName();
	    	}catch(Exception e){    		
	    		SMDLogger.exception("Failed to retrieve full-qualified host name", e);  		
	    	}
	    	if (m_fullQualifiedName ==null) {
	    		m_fullQualifiedName = m_canonicalHostName;
	    	}
    	}
    	return m_fullQualifiedName;
    }
    

    public ISMDAgentHandle getRemoteHandle() {
        return mm_handle;
    }

    public void setRemoteHandle(ISMDAgentHandle handle) {
        mm_handle = handle;
        // The raw handle stays available through getRemoteHandle, while every call through
        // mm_asioHandle is limited by TIMEOUT_REMOTECALL_MS and run by the manager's asio
        // executor.
        mm_asioHandle = (ISMDAgentHandle)AsioFactory.createAsioProxy(handle,new Class[]{ISMDAgentHandle.class},TIMEOUT_REMOTECALL_MS,SMDManager.getInstance().getAsioExecMgr());
    }

    public String getServerName() throws RemoteException {
        return m_serverName ;
    }

    /**
     * @see com.sap.smd.api.ISMDAgentHandle#getInstanceNumber()
     */
    public String getInstanceNumber() throws RemoteException {
        return m_instanceNumber ;
    }
    
    public ISMDAgentHandle getASIORemoteHandle(){
    	return mm_asioHandle;
    }
    
    public Hashtable getStatistics(){
    	return mm_statistics;
    }
    public void setStatistics(Hashtable stats){
    	mm_statistics = stats;
    }

    /**
     * Creates the statistic on the first request for an id, so repeated calls with the same id
     * return the same object.
     */
    public synchronized ExecutionStatistic getStatistic(String id) {
    	ExecutionStatistic stats = (ExecutionStatistic)mm_statistics.get(id);
    	if(stats == null){
    		stats = new ExecutionStatistic(id);
    		mm_statistics.put(id, stats);
    	}
    	return stats;
    }
    /**
     * Each call appends a fresh StatEntry to the id's statistic and hands it back for the caller
     * to fill in.
     */
    public StatEntry getStatisticEntry(String id){
    	ExecutionStatistic es = getStatistic(id);
    	StatEntry se = new StatEntry();
    	es.addStatEntry(se);
    	return se;
    	
    }
    /**
     * Copies the values into an array while holding the table's monitor, then sorts them by id, so
     * callers get a snapshot in stable order.
     */
    public ExecutionStatistic[] getExecutionStatistics() {
    	ExecutionStatistic[] stats;
    	synchronized(mm_statistics){
    		ArrayList list = new ArrayList();
    		Enumeration en = mm_statistics.elements();
    		while(en.hasMoreElements()){
    			ExecutionStatistic statistic = (ExecutionStatistic)en.nextElement();
    			list.add(statistic);    			
    		}
        	 stats = new ExecutionStatistic[list.size()];
        	 list.toArray(stats);
        	 Arrays.sort(stats,new StatComparator());
    	}

        return stats;
    }
    
    private static class StatComparator implements Comparator{
		public int compare(Object o1, Object o2) {
			ExecutionStatistic es1 = (ExecutionStatistic)o1;
			ExecutionStatistic es2 = (ExecutionStatistic)o2;
			return es1.getId().compareTo(es2.getId());
		}
    	
    }
    
	/**
	 * Only accepts a name equal to the one the remote agent reports; otherwise
	 * IllegalStateException is thrown and m_serverName is left unchanged. A proxy TimeOutError is
	 * rethrown as a RemoteException.
	 */
	public void setServerName(String serverName) throws RemoteException, IllegalStateException {
		try {
			if(!mm_asioHandle.getServerName().equals(serverName)) {
				throw new IllegalStateException("[AgentHandleWrapper.setServerName] Remote server name is different for the given one. Process aborted.");
			}
			m_serverName = serverName;
		}
		catch(TimeOutError toe) {
			throw new RemoteException("[AgentHandleWrapper.setServerName] Setting aborted because of a time out error.", toe);
		}
	}
}
