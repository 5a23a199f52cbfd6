/*
 * Decides how the server reacts when an agent ping times out or fails, and carries out that
 * decision. The active strategy is read from repository properties at construction and can be
 * changed and persisted through setCurrentStrategyConfiguration. If no usable setting is found, it
 * falls back to disconnecting on the first failure. applyStrategy is called with an error code
 * (100 for a timeout, 107 for a failure). It looks up or creates per-agent connection info keyed
 * by the runner's display name and passes it to the current strategy, which uses the executor's
 * recorded ping statistics to decide whether to unregister the agent.
 */
package com.sap.smd.server.manager.connection;

import com.sap.smd.SMDManager;
import com.sap.smd.api.event.AgentConnectionErrorInformation;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDRepository;

import java.util.Hashtable;
import java.util.Properties;

public class AgentConnectionFaultToleranceStrategyManager {
	
	/**
	 * Loaded repository properties. They stay non-null after construction so that
	 * setCurrentStrategyConfiguration can write the selected key into them.
	 */
	private Properties mm_currenConfig = null;
	/**
	 * Per-agent AgentConnectionInformation, keyed by the display name from AgentPingRunner such as
	 * "(agt:myserver)". Entries are added lazily and are removed only by destroy.
	 */
	private Hashtable mm_agentStats = null;
	
	
	/**
	 * Strategy names, which are also the accepted configuration values. Index 0, 1 and 2 map to
	 * NoTolerance, SmallTolerance and MediumTolerance, both in resolveStrategyFromID and in each
	 * getName.
	 */
	public static final String[] STRATEGIES_ID = {"disconnect on first failure","disconnect on second failure", "Supports network with errors"};
	private static final String ROOT_PATH = SMDRepository.CONFIG_ROOT_PATH + "/" + "com.sap.smd.server" ;
	private static final String   CONFIG = "configuration";  
	private static final String CONFIG_FOLDER =  "/ping_strategies"; 
	private static final String FULL_CONFIG_PATH ;
	
    
	private IConnectionFaultToleranceStrategy mm_currentStrategy = null;
	
	static{
		// The read path is ROOT_PATH followed by CONFIG_FOLDER, the same folder that
		// setCurrentStrategyConfiguration stores into by passing root and folder as separate
		// arguments.
		FULL_CONFIG_PATH = ROOT_PATH + CONFIG_FOLDER;		
	}
	
	
	
	AgentConnectionFaultToleranceStrategyManager(){
		mm_agentStats =  new Hashtable();
		
		reloadStrategyConfiguration();
	   
	}
	
	
	/**
	 * Every outcome leaves both mm_currenConfig and mm_currentStrategy set. A missing config, a
	 * missing strategy_selected key, an unrecognised ID or a repository exception all end in
	 * NoTolerance.
	 */
	private void reloadStrategyConfiguration(){
		
		try {
			mm_currenConfig = SMDRepository.getInstance().getConfigAsProperties(FULL_CONFIG_PATH, CONFIG);
			if (mm_currenConfig == null){
				mm_currenConfig = new Properties();
				mm_currentStrategy = new NoTolerance();
			}else{
				String strategy_selected  = mm_currenConfig.getProperty("strategy_selected");
				if(strategy_selected == null){
					mm_currentStrategy = new NoTolerance();
				}else{
					mm_currentStrategy = resolveStrategyFromID(strategy_selected);
					if(mm_currentStrategy == null){
						mm_currentStrategy = new NoTolerance();
					}
				}
				
			}
		} catch (SMDException e) {
			SMDLogger.exception("Cannot read the agent ping strategy since SMD repository." , e);
			mm_currentStrategy = new NoTolerance();
			mm_currenConfig = new Properties();
		}
		
	}
	
	
	/**
	 * Matching ignores case, so "Disconnect On Second Failure" yields SmallTolerance. A null or
	 * unknown ID returns null, because equalsIgnoreCase is false for null, and each caller
	 * supplies its own fallback.
	 */
	private IConnectionFaultToleranceStrategy resolveStrategyFromID(String id){
		if(STRATEGIES_ID[0].equalsIgnoreCase(id)){
			return new NoTolerance();
		}
		if(STRATEGIES_ID[1].equalsIgnoreCase(id)){
			return new SmallTolerance();
		}
		if(STRATEGIES_ID[2].equalsIgnoreCase(id)){
			return new MediumTolerance();
		}
		
		return null;
	}
	
	/**
	 * The value is validated before any state changes, so an invalid value throws
	 * IllegalArgumentException and nothing changes. The value is stored exactly as given rather
	 * than in canonical case. The active strategy is swapped only after the repository store
	 * returns, so a failing store leaves the previous strategy in effect.
	 */
	public void setCurrentStrategyConfiguration(String value) throws IllegalArgumentException, SMDException{
		IConnectionFaultToleranceStrategy newStrategy = resolveStrategyFromID(value);
		
		if(newStrategy == null){
			throw new IllegalArgumentException("Value '" + value + "' not valid.");
		}
		
		mm_currenConfig.setProperty("strategy_selected", value);
		
		SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, CONFIG_FOLDER, CONFIG,mm_currenConfig);
		mm_currentStrategy = newStrategy;
	}
	
	/**
	 * Returns the canonical name from STRATEGIES_ID rather than the stored value, whose case may
	 * differ.
	 */
	public String getCurrentStrategyConfiguration(){
		return mm_currentStrategy.getName();
	}
	
	/**
	 * The executorID is captured only when an agent's info is first created. Later calls for the
	 * same agent name reuse the stored ID.
	 */
	public void applyStrategy(int pingErrorType,  AgentPingRunner agtPingRunner, String executorID) throws SMDException{
		
		String agentName = agtPingRunner.getAgentHandleInfoName();
		
		AgentConnectionInformation conInfo = (AgentConnectionInformation) mm_agentStats.get(agentName);
		if (conInfo == null){
			conInfo = new AgentConnectionInformation(agentName,executorID);
			mm_agentStats.put(agentName,conInfo);
		}
		
		mm_currentStrategy.applyStrategy(pingErrorType, agtPingRunner, conInfo);
	}
	
	
	public interface IConnectionFaultToleranceStrategy {
		
		void applyStrategy(int pingErrorType,  AgentPingRunner agtPingRunner,AgentConnectionInformation conInfo) throws SMDException ;
		String getName();
	}

	
	/**
	 * Unregisters the agent for every error code. It attaches the executor's statistics text, or
	 * "n.a" when the executor can no longer be found.
	 */
	public class NoTolerance implements IConnectionFaultToleranceStrategy {
		public void applyStrategy(int pingErrorType,  AgentPingRunner agtPingRunner,AgentConnectionInformation conInfo) throws SMDException {
			StopWatchExecutor executor = conInfo.getExecutor();
			String msg = "n.a";
			if(executor != null){
				msg = executor.getExecutionStatistic().toString();
			}
			SMDManager.getInstance().unRegisterAgent(agtPingRunner.getHandle(),pingErrorType,new AgentConnectionErrorInformation(msg));
		}
		
		public String getName(){
			return STRATEGIES_ID[0];
		}
	}
	
	/**
	 * A ping failure (107) unregisters at once. A timeout (100) unregisters only when enough of
	 * the latest recorded ping entries have timed out in a row.
	 */
	public class SmallTolerance implements IConnectionFaultToleranceStrategy {
		/**
		 * Number of most recent timed-out entries needed before a timeout unregisters the agent.
		 * MediumTolerance raises it to 5.
		 */
		protected int nbOfFailureConsecutiveTolerated = 2;

		/**
		 * Codes other than 100 and 107 take neither branch, so the agent stays registered.
		 */
		public void applyStrategy(int pingErrorType,  AgentPingRunner agtPingRunner,AgentConnectionInformation conInfo) throws SMDException {		
			StopWatchExecutor executor = conInfo.getExecutor();
			String msg = "n.a";
			if(executor != null){
				msg = executor.getExecutionStatistic().toString();
			}
			
			// 100: ping timed out, 107: ping failed
			if(pingErrorType == 100){
				// With no executor there are no statistics to count, so a timeout unregisters the
				// agent at once.
				if(executor == null){
					SMDManager.getInstance().unRegisterAgent(agtPingRunner.getHandle(),pingErrorType,new AgentConnectionErrorInformation(msg));
					return;
				}
				long numberOfExecution = executor.getExecutionStatistic().getStatisticEntries().length;
				
				// Too few recorded entries to reach the threshold keeps the agent registered. For
				// example, with the default of 2 and only one entry, the method returns here.
				if(numberOfExecution < nbOfFailureConsecutiveTolerated){
					return;
				}
				
				StatEntry[] entries = executor.getExecutionStatistic().getStatisticEntries();
				int counterPingTimeout = 0;
				// Scans from the newest entry backwards and stops as soon as the threshold is
				// reached or an entry did not time out. Only timeouts in a row are counted: with a
				// threshold of 2, entries [timeout, ok, timeout] stop at 1 and the agent stays
				// registered.
				for(int mm_i = entries.length -1 ; mm_i >= 0 ; mm_i--){
					StatEntry entry = entries[mm_i];	
					if(entry.hasTimedOut){
						counterPingTimeout++;
					}else{
						break;
					}
					
					if(counterPingTimeout >= nbOfFailureConsecutiveTolerated){
						mm_i = -1;
						break;
					}
				}
				
				if(counterPingTimeout >= nbOfFailureConsecutiveTolerated){
					SMDManager.getInstance().unRegisterAgent(agtPingRunner.getHandle(),pingErrorType,new AgentConnectionErrorInformation(msg));
					
				}
				
				
			}else if (pingErrorType == 107){
				SMDManager.getInstance().unRegisterAgent(agtPingRunner.getHandle(),pingErrorType,new AgentConnectionErrorInformation(msg));
			}
			
		
		}
		
		public String getName(){
			return STRATEGIES_ID[1];
		}
	}
	
	/**
	 * Same rules as SmallTolerance with a threshold of 5, so a timeout is tolerated until the 5
	 * latest recorded entries have timed out.
	 */
	public class MediumTolerance extends SmallTolerance{
		public MediumTolerance(){
			super();
			// Assigned after super() so it overrides the field initializer of 2. The inherited
			// applyStrategy reads this field.
			nbOfFailureConsecutiveTolerated = 5;
		}
		
		public String getName(){
			return STRATEGIES_ID[2];
		}
	}

	
	/**
	 * Holds the agent name and executor ID. The executor itself is looked up on each call rather
	 * than stored.
	 */
	public class AgentConnectionInformation{
		
		private String mm_agentName = null;
		private String mm_stopWatchExceutorID = null;
		
		public  AgentConnectionInformation(String agentName,String stopWatchExceutorID){
			mm_agentName = agentName;
			mm_stopWatchExceutorID = stopWatchExceutorID;
		}
		
		public StopWatchExecutor getExecutor(){
			// May return null once the executor has been removed from ExecutionManager. Each
			// strategy checks for this case.
			return ExecutionManager.get().getExecutor(mm_stopWatchExceutorID);
		}
		
		
		public String getAgentName() {
			return mm_agentName;
		}


		public void setAgentName(String name) {
			this.mm_agentName = name;
		}


		public String getStopWatchExceutorID() {
			return mm_stopWatchExceutorID;
		}


		public void setStopWatchExceutorID(String stopWatchExceutorID) {
			this.mm_stopWatchExceutorID = stopWatchExceutorID;
		}
		
		
	}


	/**
	 * Called from AgentConnectionObserver.destroy during shutdown. Afterwards the manager holds no
	 * agent info and no strategy.
	 */
	public void destroy() {
		if(mm_agentStats  != null){
			mm_agentStats.clear();
		}
		mm_agentStats = null;
		
		mm_currentStrategy = null;
		
	}
	
}
