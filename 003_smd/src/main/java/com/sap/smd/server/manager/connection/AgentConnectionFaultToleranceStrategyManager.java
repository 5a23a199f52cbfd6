package com.sap.smd.server.manager.connection;

import com.sap.smd.SMDManager;
import com.sap.smd.api.event.AgentConnectionErrorInformation;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.StatEntry;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDRepository;

import java.util.Hashtable;
import java.util.Properties;

/**
 * This class manages the agent fault tolerance strategy. These strategies are used when a ping
 * fails.
 */
public class AgentConnectionFaultToleranceStrategyManager {
    // Map from agent handle name to the AgentConnectionInformation object
    private Hashtable mm_agentStats = null;

    // Names of strategies
    public static final String[] STRATEGIES_ID = new String[] {"disconnect on first failure",

                                                               "disconnect on second failure",

                                                               "Supports network with errors"

    };

    /**
     * The repository is read with FULL_CONFIG_PATH but written with ROOT_PATH and CONFIG_FOLDER
     * passed separately. These constants must keep joining to the same location, or a stored
     * strategy will never be read back.
     */
    private static final String ROOT_PATH = SMDRepository.CONFIG_ROOT_PATH + "/"
                                            + "com.sap.smd.server";
    private static final String CONFIG = "configuration";
    private static final String CONFIG_FOLDER = "/ping_strategies";
    private static final String FULL_CONFIG_PATH = ROOT_PATH + CONFIG_FOLDER;

    /**
     * This interface defines what method should be implemented by an agent fault strategy.
     */
    public interface IConnectionFaultToleranceStrategy {
        /**
         * Return the name of this strategy.
         */
        public String getName();

        /**
         * Will be called whenever the ping for a specific agent fails.
         * 
         * @param lastFailure
         *            - the error code of the last ping failure
         * @param agtPingRunner
         *            - the correct ping runner
         * @param conInfo
         *            - the connection information of the pinged agent.
         * @throws SMDException
         */
        public void applyStrategy(int lastFailure, AgentPingRunner agtPingRunner,
                                  AgentConnectionInformation conInfo) throws SMDException;
    }

    // Currently active strategy
    private IConnectionFaultToleranceStrategy mm_currentStrategy = null;

    // Configuration. Used to store the current strategy, for example
    private Properties mm_currenConfig = null;

    /**
     * Package-private constructor, called by AgentConnectionObserver. The strategy is fixed from
     * the repository here, so a strategy is always selected once construction returns.
     */
    AgentConnectionFaultToleranceStrategyManager() {
        mm_agentStats = new Hashtable();
        reloadStrategyConfiguration();
    }

    /**
     * Reads the current strategy configuration from the SMD repository.
     */
    private void reloadStrategyConfiguration() {
        // Every failure path falls back to NoTolerance: no stored configuration, no
        // "strategy_selected" key, an unknown ID, or an SMDException. Each path also leaves
        // mm_currenConfig non-null, so setCurrentStrategyConfiguration can always call setProperty
        // on it.
        try {
            mm_currenConfig = SMDRepository.getInstance().getConfigAsProperties(FULL_CONFIG_PATH,
                                                                                CONFIG);
            if (mm_currenConfig == null) {
                mm_currenConfig = new Properties();
                mm_currentStrategy = new NoTolerance();
            } else {
                String strategy_selected = mm_currenConfig.getProperty("strategy_selected");
                if (strategy_selected == null) {
                    mm_currentStrategy = new NoTolerance();
                } else {
                    // IDs match case-insensitively, so a stored "Disconnect On First Failure"
                    // still resolves to NoTolerance.
                    mm_currentStrategy = resolveStrategyFromID(strategy_selected);
                    if (mm_currentStrategy == null)
                        mm_currentStrategy = new NoTolerance();
                }
            }
        } catch (SMDException e) {
            SMDLogger
                      .debug("Cannot read the agent ping strategy since SMD repository.", e);
            mm_currentStrategy = new NoTolerance();
            mm_currenConfig = new Properties();
        }
    }

    /**
     * Resolver method that returns an instance of the strategy that is identified by
     * <code>strategyID</code>. If there is no match the method returns <code>null</code> and the
     * caller should decide how to react to this situation.
     * 
     * @param strategyID
     *            - ID of the strategy.
     * @return the strategy or <code>null</code> if there is none matching the given ID.
     */
    private IConnectionFaultToleranceStrategy resolveStrategyFromID(String strategyID) {
        // A null strategyID matches nothing, because equalsIgnoreCase(null) is false, so null
        // comes back. The order of the checks ties each STRATEGIES_ID index to the class whose
        // getName returns that same index.
        if (STRATEGIES_ID[0].equalsIgnoreCase(strategyID))
            return new NoTolerance();
        if (STRATEGIES_ID[1].equalsIgnoreCase(strategyID))
            return new SmallTolerance();
        if (STRATEGIES_ID[2].equalsIgnoreCase(strategyID))
            return new MediumTolerance();
        return null;
    }

    /**
     * Method to switch the strategy
     * 
     * @param strategyID
     *            - an ID from the <code>STRATEGIES_ID</code> list.
     * @throws IllegalArgumentException
     *             - thrown when the name of the stategy does not exist.
     * @throws SMDException
     *             - if accessing the server configuration fails.
     */
    public void setCurrentStrategyConfiguration(String strategyID)
                                                                  throws IllegalArgumentException,
                                                                  SMDException {
        // An unknown or null ID is rejected before anything is written, so neither the stored
        // configuration nor the active strategy changes.
        IConnectionFaultToleranceStrategy newStrategy = resolveStrategyFromID(strategyID);
        if (newStrategy == null) {
            throw new IllegalArgumentException(new StringBuffer().append("Value '").append(
                                                                                            strategyID)
                                                                 .append("' not valid.")
                                                                 .toString());
        } else {
            // The property is set and stored before the switch. If storeConfigAsProperties throws,
            // the old strategy stays active while the in-memory properties already hold the new
            // ID.
            mm_currenConfig.setProperty("strategy_selected", strategyID);
            SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, CONFIG_FOLDER,
                                                                CONFIG, mm_currenConfig);
            mm_currentStrategy = newStrategy;
        }
    }

    /**
     * Method to get the current strategy
     * 
     * @return a name from the <code>STRATEGIES_ID</code> list.
     */
    public String getCurrentStrategyConfiguration() {
        // getName returns a STRATEGIES_ID entry, so this value can be passed straight back to
        // setCurrentStrategyConfiguration.
        return mm_currentStrategy.getName();
    }

    /**
     * Execute the strategy
     * 
     * @param pingErrorType
     *            - the type of error that occured during the PING.
     * @param agtPingRunner
     *            - (this makes it simple to unregister the agent)
     * @param executorID
     *            - ID of the StopWatchExecutor that ran the ping
     * @throws SMDException
     */
    public void applyStrategy(int pingErrorType, AgentPingRunner agtPingRunner, String executorID)
                                                                                                   throws SMDException {
        // Get the connection information of this agent from the hashtable.
        // If we do not find the object, we create and add it.
        String agentName = agtPingRunner.getAgentHandleInfoName();
        // The entry is keyed by agent handle name and created on the first failure. Later calls
        // reuse it, so the executor ID recorded is always the one passed on that first call.
        AgentConnectionInformation conInfo = (AgentConnectionInformation) mm_agentStats
                                                                                       .get(agentName);
        if (conInfo == null) {
            conInfo = new AgentConnectionInformation(agentName, executorID);
            mm_agentStats.put(agentName, conInfo);
        }
        // The strategy is read at call time, so a strategy switched by
        // setCurrentStrategyConfiguration applies from the next failure on.
        mm_currentStrategy.applyStrategy(pingErrorType, agtPingRunner, conInfo);
    }

    /**
     * The AgentConnectionInformation class holds all the information we need to manage agent
     * connection fault tolerance strategies that will always be needed. All further info should be
     * extracted from the Executor with the ID stored here.
     * 
     */
    public class AgentConnectionInformation {
        private String mm_agentName = null;

        private String mm_stopWatchExceutorID = null;

        /**
         * Only the executor ID is kept. The executor itself is looked up on each call, so the
         * statistics are always current.
         */
        public AgentConnectionInformation(String agentName, String stopWatchExecutorName) {
            mm_agentName = agentName;
            mm_stopWatchExceutorID = stopWatchExecutorName;
        }

        public StopWatchExecutor getExecutor() {
            // This returns null once the executor is no longer known to the SMD manager's
            // ExecutionManager (where the pings run), and every strategy checks for that.
            return SMDManager.getInstance().getExecMgr().getExecutor(mm_stopWatchExceutorID);
        }

        public String getAgentName() {
            return mm_agentName;
        }

        public void setAgentName(String agentName) {
            this.mm_agentName = agentName;
        }

        public String getStopWatchExceutorID() {
            return mm_stopWatchExceutorID;
        }

        public void setStopWatchExceutorID(String mm_stopWatchExceutorID) {
            this.mm_stopWatchExceutorID = mm_stopWatchExceutorID;
        }
    }

    /**
     * This clears the per-agent entries and drops the strategy. Nothing in this class creates a
     * new strategy after this call.
     */
    public void destroy() {
        if (mm_agentStats != null) {
            mm_agentStats.clear();
        }
        mm_agentStats = null;
        mm_currentStrategy = null;
    }

    /*** Definition of the strategies *****************************************************/
    /**
     * This is the default strategy which simply unregisters all agents which become unavailable.
     */
    public class NoTolerance implements IConnectionFaultToleranceStrategy {
        /**
         * {@inheritDoc}
         */
        public void applyStrategy(int pingErrorType, AgentPingRunner agtPingRunner,
                                  AgentConnectionInformation conInfo) throws SMDException {
            // Nothing outstanding, just unregister the agent
            StopWatchExecutor executor = conInfo.getExecutor();
            // "n.a" is sent as the error detail when the executor can no longer be found.
            String msg = "n.a";
            if (executor != null) {
                msg = executor.getExecutionStatistic().toString();
            }

            SMDManager.getInstance().unRegisterAgent(agtPingRunner.getHandle(),
                                                     pingErrorType,
                                                     new AgentConnectionErrorInformation(msg));
        }

        /**
         * {@inheritDoc}
         */
        public String getName() {
            return STRATEGIES_ID[0];
        }
    }

    /**
     * This strategy unregisters the agent once the tolerated number of ping timeouts is reached,
     * and at once on a ping failure.
     */
    public class SmallTolerance implements IConnectionFaultToleranceStrategy {
        // Number of failure in a row tolerated
        protected int nbOfFailureConsecutiveTolerated = 2;

        /**
         * {@inheritDoc}
         */
        public void applyStrategy(int pingErrorType, AgentPingRunner agtPingRunner,
                                  AgentConnectionInformation conInfo) throws SMDException {
            // Pings that failed due to a timeout are tolerated up to the limit, but not
            // one ping failure due to an error
            StopWatchExecutor executor = conInfo.getExecutor();
            // The statistics text is captured before any unregister call and is reused for every
            // unregister path below.
            String msg = "n.a";
            if (executor != null) {
                msg = executor.getExecutionStatistic().toString();
            }

            // 100: ping timed out
            if (pingErrorType == 100) {
                // With no executor there is no history to count, so a timeout unregisters at once.
                if (executor == null) {
                    SMDManager.getInstance().unRegisterAgent(agtPingRunner.getHandle(),
                                                             pingErrorType,
                                                             new AgentConnectionErrorInformation(
                                                                                                 msg));
                    return;
                }
                // With fewer recorded executions than the limit, nothing happens. For example, one
                // entry with a limit of 2 keeps the agent registered.
                long numberOfExecution = executor.getExecutionStatistic().getStatisticEntries().length;
                if (numberOfExecution >= nbOfFailureConsecutiveTolerated) {
                    StatEntry[] entries = executor.getExecutionStatistic().getStatisticEntries();
                    int counterPingTimeout = 0;
                    // This scans from the newest entry back. Timed-out entries are counted
                    // until the first entry that did not time out, which ends the scan. For
                    // example, with a limit of 2, entries [timeout, ok, timeout] (newest first)
                    // stop at a count of 1.
                    for (int mm_i = entries.length - 1; mm_i >= 0; mm_i--) {
                        StatEntry entry = entries[mm_i];
                        if (entry.hasTimedOut) {
                            counterPingTimeout++;
                        } else {
                            mm_i = -1;
                        }
                        // Setting the index to -1 ends the loop once the limit is reached.
                        if (counterPingTimeout >= nbOfFailureConsecutiveTolerated) {
                            // Exit statEntries For loop
                            mm_i = -1;
                        }
                    }
                    if (counterPingTimeout >= nbOfFailureConsecutiveTolerated) {
                        SMDManager.getInstance().unRegisterAgent(agtPingRunner.getHandle(),
                                                                 pingErrorType,
                                                                 new AgentConnectionErrorInformation(
                                                                                                     msg));
                    }
                }
            // 107: ping failed
            } else if (pingErrorType == 107) {
                // Any error type other than 100 or 107 is ignored and leaves the agent registered.
                SMDManager.getInstance().unRegisterAgent(agtPingRunner.getHandle(),
                                                         pingErrorType,
                                                         new AgentConnectionErrorInformation(msg));
            }
        }

        /**
         * {@inheritDoc}
         */
        public String getName() {
            return STRATEGIES_ID[1];
        }
    }

    /**
     * This strategy allows the agent to miss several pings before the agent is
     * unregistered.
     */
    public class MediumTolerance extends SmallTolerance {
        /**
         * This runs after the SmallTolerance field initializer, so 5 replaces 2. The unregister
         * logic itself is inherited unchanged.
         */
        public MediumTolerance() {
            nbOfFailureConsecutiveTolerated = 5;
        }

        public String getName() {
            return STRATEGIES_ID[2];
        }
    }
}
