package com.sap.smd;

import com.sap.engine.services.rmi_p4.RemoteRef;
import com.sap.smd.api.AgentHandleInfo;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.RegistrationFailureReason;
import com.sap.smd.api.event.AgentConnectionErrorContext;
import com.sap.smd.api.event.AgentConnectionErrorInformation;
import com.sap.smd.local.AgentHandleWrapper;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.manager.SMDConnectionHistoryManager;
import com.sap.smd.server.manager.SMDException;
import EDU.oswego.cs.dl.util.concurrent.Mutex;
import EDU.oswego.cs.dl.util.concurrent.Sync;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Works on SMDManager's parked-agent list (mm_parkedAgents): registration, lookup and pruning of
 * agents in the isolation zone. Registration and removal both lock this instance.
 */
public class SMDAgtParkedManager {
    /**
     * Only one thread at a time verifies a parked entry remotely; the others do not wait and get
     * the unverified handle.
     */
    private Sync mm_parkedGetStatusMutex = new Mutex();

    /**
     * Register a parked agent. The objects stored into JNDI during the half-decoupling connection is
     * now transformed into real remote object.
     * @param remoteHandle the agent handle.
     * @exception SMDException if the registration failed.
     **/
    public void registerParkedAgent(ISMDAgentHandle remoteHandle) throws SMDException {
        SMDLogger.debug("[SMDManagerAgentsParked.registerParkedAgent] ENTERING");
        // Maintenance mode rejects registration before any remote call is made.
        if (getMgr().isMaintenanceMode(false)) {
            throw new SMDException("Illegal SMD server mode : under Maintenance. Agent Registration disabled.");
        }

        SMDManager.AgentHandleEntry handleEntry = null;
        try {
            handleEntry = getMgr().buildAgentEntry(remoteHandle, 1);

            SMDManager.AgentHandleEntry existingEntry =
                getMgr().findAnyAgentEntry(handleEntry, getMgr().mm_parkedAgents);
            // An existing entry whose remote getId fails is stale. It is removed, and registration
            // goes on as if it were absent.
            if (existingEntry != null && existingEntry.m_agentHandleWrapper != null) {
                try {
                    existingEntry.m_agentHandleWrapper.getASIORemoteHandle().getId();
                } catch (Throwable e) {
                    SMDLogger.debug(
                        "[SMDManagerAgentsParked.registerParkedAgent] Find an old agent pending entry  '"
                            + existingEntry.toHRString()
                            + " invalid, cleanup this old entry before to continue registration",
                        e);
                    getMgr().removeAgentEntry(existingEntry, getMgr().mm_parkedAgents);
                    existingEntry = null;
                }
            }

            // A live entry for the same agent makes this a duplicate, which is logged to the
            // connection history and rejected.
            if (existingEntry != null) {
                StringBuffer strbuf = new StringBuffer(
                    "[SMDManagerAgentsParked.registerParkedAgent] Receive registration for an already existing entry. Registration REJECTED \nExisting entry : \n"
                        + existingEntry.toHRString()
                        + " \nIncoming entry: \n "
                        + handleEntry.toHRString());

                SMDLogger.error(strbuf.toString());
                SMDException ex = new SMDException(strbuf.toString());

                SMDConnectionHistoryManager.getInstance().addLogErrorEntry(
                    handleEntry.m_agentId,
                    "Park REJECTED for agent '" + handleEntry.m_agentId + "' (DUPLICATE ENTRY).",
                    ex,
                    2);
                throw ex;
            }

            // Serialized with the removal of dead entries in getSMDAgents, which holds the same
            // lock.
            synchronized (this) {
                try {
                    Context infoContext = getMgr().getSMDServerInfoContext();
                    // ParkAgentRequest bound this info object under the agent id before calling
                    // here. Without it the agent cannot be parked.
                    AgentHandleInfo infoObject = (AgentHandleInfo) infoContext.lookup(handleEntry.m_agentId);
                    if (infoObject == null) {
                        throw new SMDException(
                            "Cannot register the agent into isolation zone because the jndi registration is invalid.");
                    }

                    // The entry takes the key the handle was bound under in JNDI.
                    handleEntry.m_jndiLookupKey = infoObject.serverLookupKey;

                    // everything goes well. We can register the agent now into the managed list.
                    getMgr().manageAgent(remoteHandle, infoObject);
                } catch (NamingException e) {
                    throw new SMDException(
                        "Cannot register the agent into isolation zone because the jndi registration is invalid.",
                        e);
                }
            }
        } catch (RemoteException e) {
            // A RemoteException before the entry is built leaves no agent id for the history
            // entry, so only the SMDException is thrown.
            if (handleEntry != null) {
                SMDConnectionHistoryManager.getInstance().addLogErrorEntry(
                    handleEntry.m_agentId,
                    "Parking failure for agent '" + handleEntry.m_agentId + "'.",
                    e,
                    4);
            }
            throw new SMDException(e);
        }

        SMDLogger.debug("[SMDManagerAgentsParked.registerParkedAgent] Agent " + handleEntry.m_agentId + " is now parked.");
        SMDLogger.debug("[SMDManagerAgentsParked.registerParkedAgent] EXITING ");
    }

    /**
     * Return a detailled information about the parked agent error.
     * @param agentKey the agent key.
     * @return <code>RegistrationFailureReason</code> the failure
     * @exception RemoteException if the remote call failed.
     * @exception SMDException if the agent is not found into the isolation zone.
     * */
    public RegistrationFailureReason getRegistrationError(String agentKey) throws SMDException, RemoteException {
        // This lookup may refresh the managed agents and make remote calls.
        ISMDAgentHandle isolatedAgt = getSMDAgent(agentKey);
        if (isolatedAgt == null) {
            throw new SMDException("Agent '" + agentKey + "' not found into the isolation zone");
        }

        return getRegistrationError(isolatedAgt);
    }

    /**
     * Return a detailled information about the parked agent error.
     * @param isolatedAgt the agent handle.
     * @return <code>RegistrationFailureReason</code> the failure
     * @exception RemoteException if the remote call failed.
     * @exception SMDException if the jndi information is missing or the agent is not into isolation zone.
     * */
    public RegistrationFailureReason getRegistrationError(ISMDAgentHandle isolatedAgt)
        throws SMDException, RemoteException {
        String agentKey = "n.a";
        try {
            agentKey = isolatedAgt.getId();

            Context infoContext = getMgr().getSMDServerInfoContext();
            AgentHandleInfo infoObject = (AgentHandleInfo) infoContext.lookup(agentKey);
            if (infoObject == null) {
                throw new SMDException("Agent '" + agentKey + "' into the isolation zone (jndi error)");
            }

            // The flag is set by ParkAgentRequest; without it the agent is treated as not parked.
            if (!infoObject.isIntoIsolationZone) {
                throw new SMDException("Agent '" + agentKey + "'  found but it is not into isolation zone.");
            }

            return infoObject.isolationCause;
        } catch (NamingException e) {
            throw new SMDException("Agent '" + agentKey + "' into the isolation zone (jndi error)", e);
        }
    }

    /**
     * Return the parked agent count.
     * @return  <code>int</code> the parked agent count.
     **/
    public int countSMDAgents() {
        // Counting goes through getSMDAgents, so it checks every parked agent remotely and
        // unmanages dead ones as a side effect.
        return getSMDAgents().length;
    }

    /**
     * Return the parked agent list. Invalid parked agents are removed and unmanaged.
     * @return  <code>ISMDAgentHandle[]</code> the agent list. Do never return
     * null, the result array is empty if there is no Agent.
     */
    public ISMDAgentHandle[] getSMDAgents() {

        SMDLogger.debug("[SMDManagerAgentsParked.getSMDAgents] ENTERING");
        //snapshot the list
        SMDManager.AgentHandleEntry[] arragents = null;
        HashMap agentMap = null;
        // Only the copy is made under the list lock; the remote liveness checks below run without
        // it.
        synchronized (getMgr().mm_parkedAgents) {
            // copy to a local map : costly operation but fast
            HashMap localMap = new HashMap(getMgr().mm_parkedAgents.size());
            localMap.putAll(getMgr().mm_parkedAgents);
            arragents = new SMDManager.AgentHandleEntry[localMap.size()];
            localMap.values().toArray(arragents);
        }

        // Keyed by the wrapper, so a handle seen more than once in the snapshot is returned once.
        agentMap = new HashMap(arragents.length);

        // Remove invalid entry without holding the parked list lock
        HashMap removedHandles = new HashMap();
        for (int i = 0; i < arragents.length; i++) {
            AgentHandleWrapper handle = arragents[i].m_agentHandleWrapper;
            if (getMgr().isRemoteAgentHandleAlive(handle.getRemoteHandle())) {
                agentMap.put(handle, handle);
            } else if (removedHandles.get(handle) == null) {
                removedHandles.put(handle, handle);
                synchronized (this) {
                    getMgr().removeAgentEntry(arragents[i], getMgr().mm_parkedAgents);

                    try {
                        // Any failure here, including the cast to RemoteRef, is only logged. The
                        // entry is already out of the parked list and out of the result.
                        getMgr().unManageAgent(
                            arragents[i],
                            AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_STUBS_NOT_CONNECTED,
                            new AgentConnectionErrorInformation(
                                "[SMDManagerAgentsParked.getSMDAgents] Unmanage invalid agent "
                                    + handle.getId(),
                                ((RemoteRef) handle.getRemoteHandle()).getObjectInfo().toString()));
                    } catch (Exception e) {
                        SMDLogger.exception("[SMDManagerAgentsParked.getSMDAgents] Unmanage invalid agent failed.", e);
                        //ignore any error. The key point is to not add into the list

                    }
                }
            }
        }

        // An empty parked list yields an empty array, never null.
        ISMDAgentHandle[] agents = new ISMDAgentHandle[agentMap.size()];
        agentMap.values().toArray(agents);
        SMDLogger.debug("[SMDManagerAgentsParked.getSMDAgents] EXITING ");

        return agents;
    }

    /**
     * Returns a <code>ISMDAgentHandle</code> of a parked agent.
     *<p><code>host</code> host can be the agent host or the agent id.
     *
     * @param <code>String</code> host name or agent id
     * @return the parked agent handle, or null if not found.
     *
     * @see ISMDAgentHandle
     */
    public ISMDAgentHandle getSMDAgent(String host) {
        return getSMDAgent(host, false);
    }

    /**
     * A null host returns null without touching the lists. forceRefresh is passed to
     * refreshManagedAgents when the host is not yet in the parked list.
     */
    ISMDAgentHandle getSMDAgent(String host, boolean forceRefresh) {
        ISMDAgentHandle handle = null;
        if (host == null)
            return null;

        handle = internalGetSMDAgent(host, forceRefresh);

        return handle;
    }

    private ISMDAgentHandle internalGetSMDAgent(String host, boolean forceRefresh) {
        ISMDAgentHandle result = null;

        //get first the parked agent entry
        SMDManager.AgentHandleEntry managedEntry = getMgr().getAgentEntry(host, getMgr().mm_parkedAgents);
        if (managedEntry != null) {
            String agentId = managedEntry.m_agentId;
            // The entry exists locally but its agent id is no longer known. It is unmanaged, then
            // the parked-list check runs, which returns null once the entry is gone.
            boolean agentExists = getMgr().lookupAgent(agentId);
            if (!agentExists) {
                try {
                    getMgr().unManageAgent(
                        managedEntry,
                        AgentConnectionErrorContext.UNREGISTER_SERVER_AGT_NOT_FOUND_JNDI,
                        new AgentConnectionErrorInformation(managedEntry.toHRString()));
                } catch (SMDException e) {
                    SMDLogger.exception("Umanaged agent failed.", e);
                }
                return checkAndGetRemoteParkedHandle(host);
            } else {
                result = managedEntry.m_agentHandleWrapper;
                return result;
            }
        } else {
            //refresh the managed agent liste
            getMgr().refreshManagedAgents(forceRefresh, true);
            //got back parked list
            result = getParkedAgentHandle(host);
            if (result == null) {
                // the host is still unknown, check the remote parked entry
                return checkAndGetRemoteParkedHandle(host);
            } else {
                return result;
            }
        }

    }

    private SMDManager getMgr() {
        return SMDManager.getInstance();
    }

    private ISMDAgentHandle getParkedAgentHandle(String host) {
        SMDManager.AgentHandleEntry resultEntry = getMgr().getAgentEntry(host, getMgr().mm_parkedAgents);
        if (resultEntry != null) {
            return resultEntry.m_agentHandleWrapper;
        } else {
            return null;
        }
    }

    private ISMDAgentHandle checkAndGetRemoteParkedHandle(String host) {
        SMDManager.AgentHandleEntry resultEntry = getMgr().getAgentEntry(host, getMgr().mm_parkedAgents);
        if (resultEntry != null) {
            return checkAndGetRemoteEntry(resultEntry);
        } else {
            return null;
        }
    }

    private ISMDAgentHandle checkAndGetRemoteEntry(SMDManager.AgentHandleEntry agentEntry) {
        if (agentEntry == null) {
            return null;
        }

        // Read before the mutex so that callers who skip the check still get a handle; it is null
        // if the entry was already removed.
        ISMDAgentHandle hdl = getParkedAgentHandle(agentEntry.m_agentId);
        boolean acquired = false;
        try {
            try {
                //  check if an other thread check on the same guy
                if (!mm_parkedGetStatusMutex.attempt(0)) {
                    return hdl;
                }
                acquired = true;
                //mutex is obtain. perform the ckeck
                if (getMgr().verifyEntry(agentEntry, getMgr().mm_parkedAgents) == null) {
                    return null;
                } else {
                    return hdl;
                }
            } catch (InterruptedException e) {
                SMDLogger.warning(
                    "[SMDManagerAgentsParked.checkAndGetRemoteEntry] interrupted exception occurred.");
                // An interrupted attempt returns the handle unverified.
                return hdl;
            }
        } finally {
            // release only a mutex this thread holds
            if (acquired) {
                mm_parkedGetStatusMutex.release();
            }
        }
    }

}
